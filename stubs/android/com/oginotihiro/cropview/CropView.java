// Stand-in for CropView's CropView (not served here). Only the members the app calls. It shows the picked image, and
// its output is the image's largest centred part of the asked aspect, scaled down to fit the asked output size.
package com.oginotihiro.cropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class CropView extends ImageView {
    private Uri source;
    private int aspectX;
    private int aspectY;
    private int outputWidth;
    private int outputHeight;
    private Bitmap bitmap;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropView of(Uri source) {
        this.source = source;
        return this;
    }

    public CropView withAspect(int x, int y) {
        aspectX = x;
        aspectY = y;
        return this;
    }

    public CropView withOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
        return this;
    }

    /** Loads the image and shows it. */
    public void initialize(Context context) {
        try (InputStream in = context.getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e("CropView", "cannot read " + source, e);
        }
        setImageBitmap(bitmap);
    }

    public Bitmap getOutput() {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = width * aspectY / aspectX;
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = height * aspectX / aspectY;
        }
        Bitmap crop = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
        float scale = Math.min((float) outputWidth / cropWidth, (float) outputHeight / cropHeight);
        if (scale < 1) {
            crop = Bitmap.createScaledBitmap(crop, Math.round(cropWidth * scale), Math.round(cropHeight * scale), true);
        }
        return crop;
    }
}
