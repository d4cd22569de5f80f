// Stand-in for CropView's CropUtil (not served here). Only the members the app calls.
package com.oginotihiro.cropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CropUtil {
    /** Writes the bitmap as a JPEG of the given quality to the file Uri (the app saves to a file). */
    public static void saveOutput(Context context, Uri uri, Bitmap bitmap, int quality) {
        try (OutputStream out = new FileOutputStream(uri.getPath())) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Log.e("CropUtil", "cannot write " + uri, e);
        }
    }
}
