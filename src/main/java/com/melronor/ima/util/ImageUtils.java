package com.melronor.ima.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Image helpers.
 */
public class ImageUtils {

    /**
     * Decodes a file of the app's files folder; null when it is missing or not an image.
     */
    public static Bitmap getBitmap(Context context, String fileName) {
        // fileName is resolved under getFilesDir(), so it must be the name the file was saved
        // under there.
        File file = new File(context.getFilesDir(), fileName);
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
