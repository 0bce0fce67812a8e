package com.vallalix.android.pgcommon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AndroidXPromoUtility {
    /**
     * Launch the application via its launch intent.
     */
    public static void launchApplication(String pkgName) {
        // The context comes from the same holder that setContext fills, so setContext must run
        // before any method here that uses it.
        Context context = ContextHolder.getContext();
        Intent intent = context.getPackageManager()
            .getLaunchIntentForPackage(pkgName);
        // A package that is not installed, or has no launcher activity, has no launch intent.
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Detects whether an application is installed.
     */
    public static boolean isApplicationInstalled(String pkgName) {
        // Flags 0 asks for no extra package data; only whether the lookup succeeds matters.
        return getPackageInfo(pkgName, 0) != null;
    }

    /**
     * Get package information, or null if the package is not found.
     */
    public static PackageInfo getPackageInfo(String pkgName, int flags) {
        Context context = ContextHolder.getContext();
        PackageInfo returnPkg = null;
        try {
            returnPkg = context.getPackageManager().getPackageInfo(pkgName,
                    flags);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package becomes null instead of an exception, which isApplicationInstalled
            // relies on.
            returnPkg = null;
        }
        return returnPkg;

    }
    
    /**
     * Set the context.
     */
    public static void setContext(Context context){
    	ContextHolder.setContext(context);
    }
    
    /**
     * Get the context.
     */
    public static Context getContext(){
    	return ContextHolder.getContext();
    }
}
