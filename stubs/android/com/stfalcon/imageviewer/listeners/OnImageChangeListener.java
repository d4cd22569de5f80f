// Stand-in for StfalconImageViewer's OnImageChangeListener (not served here).
package com.stfalcon.imageviewer.listeners;

public interface OnImageChangeListener {
    void onImageChange(int position);
}
