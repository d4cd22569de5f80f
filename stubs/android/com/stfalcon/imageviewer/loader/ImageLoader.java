// Stand-in for StfalconImageViewer's ImageLoader (not served here): the app passes it as a lambda.
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

public interface ImageLoader<T> {
    void loadImage(ImageView imageView, T image);
}
