// Stand-in for StfalconImageViewer (not served here). Only the members the app calls. It shows the images full screen
// in a Dialog, one at a time in a ViewPager (swipe to move on), each loaded by the app's image loader, with the
// overlay view on top.
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.stfalcon.imageviewer.listeners.OnDismissListener;
import com.stfalcon.imageviewer.listeners.OnImageChangeListener;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.List;

public class StfalconImageViewer<T> {
    private final Dialog dialog;

    private StfalconImageViewer(Dialog dialog) {
        this.dialog = dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private final ImageLoader<T> imageLoader;
        private int startPosition;
        private OnDismissListener dismissListener;
        private OnImageChangeListener imageChangeListener;
        private View overlayView;

        public Builder(Context context, List<T> images, ImageLoader<T> imageLoader) {
            this.context = context;
            this.images = images;
            this.imageLoader = imageLoader;
        }

        public Builder<T> withStartPosition(int position) {
            startPosition = position;
            return this;
        }

        public Builder<T> withDismissListener(OnDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public Builder<T> withImageChangeListener(OnImageChangeListener listener) {
            imageChangeListener = listener;
            return this;
        }

        public Builder<T> withOverlayView(View view) {
            overlayView = view;
            return this;
        }

        /** Shows the viewer at the start position. There is no opening animation here, so animate is not used. */
        public StfalconImageViewer<T> show(boolean animate) {
            ViewPager pager = new ViewPager(context);
            pager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return images.size();
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    // Unlike the library, which shows each page in a zoomable view that can also
                    // be swiped away to dismiss, this stub uses a plain ImageView that does
                    // neither.
                    ImageView imageView = new ImageView(context);
                    container.addView(imageView);
                    imageLoader.loadImage(imageView, images.get(position));
                    return imageView;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }
            });
            pager.setCurrentItem(startPosition, false);
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // In the library the change and dismiss listeners and the overlay view are
                    // optional; here all three are used without a null check, so each must be set
                    // before show.
                    imageChangeListener.onImageChange(position);
                }
            });
            FrameLayout root = new FrameLayout(context);
            root.addView(pager);
            root.addView(overlayView);
            Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(root);
            dialog.setOnDismissListener(d -> dismissListener.onDismiss());
            dialog.show();
            return new StfalconImageViewer<>(dialog);
        }
    }
}
