// Stand-in for StfalconImageViewer's OnDismissListener (not served here).
package com.stfalcon.imageviewer.listeners;

public interface OnDismissListener {
    void onDismiss();
}
