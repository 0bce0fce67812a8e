package com.drarovex.utils;

import android.graphics.drawable.Drawable;

import com.drarovex.app.VerdeApplication;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    /**
     * @return The named image from the app's assets.
     * @throws IOException when there is no such asset.
     */
    public static Drawable Drawable(String imageName) throws IOException {
        InputStream in = VerdeApplication.getApplication().getAssets().open(imageName);
        try {
            return Drawable.createFromStream(in, imageName);
        } finally {
            in.close();
        }
    }
}
