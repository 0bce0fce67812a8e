package com.drarovex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * The game's activity. Its content view is one FrameLayout that the game's views are added to.
 */
public class VerdeActivity extends Activity {
    private static VerdeActivity sActivity = null;
    private FrameLayout mPrimaryContainer = null;

    public static VerdeActivity getActivity() {
        return sActivity;
    }

    public FrameLayout primaryContainer() {
        return mPrimaryContainer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        mPrimaryContainer = new FrameLayout(this);
        setContentView(mPrimaryContainer);
    }
}
