/*
 * Builds and shows a full-screen image pager inside a dialog. The Builder collects options, and
 * show() assembles a SwipeLayout root that holds a ViewPager fed by ImagesAdapter, with an
 * optional overlay view on top, then opens a Dialog with that root. The inner adapter and layout
 * read the Builder's fields whenever they act, so listeners and the swipe flag are looked up on
 * each event rather than fixed at show(). The Dialog is kept in a field so that dismiss(), called
 * by the caller or by a swipe, can close it.
 */
package com.melnerel.wallbay.ImageViewer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melnerel.wallbay.R;

import java.util.List;

/**
 * Full-screen viewer: a dialog over the activity that pages through the images (each shown by
 * Fresco) with an overlay view on top. Back, dismiss() and, when allowed, a vertical swipe close it.
 */
public class ImageViewer {

    public interface OnImageChangeListener {
        void onImageChange(int position);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    public static class Builder<T> {
        private final Context mContext;
        private final List<T> mImages;
        private boolean hideStatusBar;
        private boolean allowZooming;
        private boolean allowSwipeToDismiss;
        private OnImageChangeListener imageChangeListener;
        private OnDismissListener dismissListener;
        private int startPosition;
        private View overlayView;
        /**
         * Set by show() and read by dismiss(); each show() builds a new dialog and replaces the
         * previous one here.
         */
        private Dialog dialog;

        public Builder(Context context, List<T> images) {
            this.mContext = context;
            this.mImages = images;
        }

        public Builder<T> hideStatusBar(boolean hide) {
            this.hideStatusBar = hide;
            return this;
        }

        public Builder<T> allowZooming(boolean allow) {
            this.allowZooming = allow;
            return this;
        }

        public Builder<T> allowSwipeToDismiss(boolean allow) {
            this.allowSwipeToDismiss = allow;
            return this;
        }

        public Builder<T> setImageChangeListener(OnImageChangeListener listener) {
            this.imageChangeListener = listener;
            return this;
        }

        public Builder<T> setOnDismissListener(OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder<T> setStartPosition(int position) {
            this.startPosition = position;
            return this;
        }

        public Builder<T> setOverlayView(View view) {
            this.overlayView = view;
            return this;
        }

        public void show() {
            final ViewPager pager = new ViewPager(mContext);
            pager.setAdapter(new ImagesAdapter());
            // The listener field is read on each selection, so a listener set after show() still
            // receives later page changes.
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if (imageChangeListener != null) {
                        imageChangeListener.onImageChange(position);
                    }
                }
            });

            // The pager is added first and the overlay second, so the overlay is drawn over the
            // images and gets the first chance at touches.
            FrameLayout root = new SwipeLayout(mContext);
            root.addView(pager, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (overlayView != null) {
                // A view can have only one parent and addView throws if it already has one, so an
                // overlay used before is detached first.
                if (overlayView.getParent() != null) {
                    ((ViewGroup) overlayView.getParent()).removeView(overlayView);
                }
                root.addView(overlayView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            dialog = new Dialog(mContext, R.style.ViewerStyle);
            dialog.setContentView(root);
            // getWindow() may return null, in which case the status bar is left as it is.
            if (hideStatusBar && dialog.getWindow() != null) {
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    if (dismissListener != null) {
                        dismissListener.onDismiss();
                    }
                }
            });

            // Clamps the start into the list's range: with 3 images, 7 becomes 2 and -1 becomes 0;
            // with no images, min gives -1 and max lifts it to 0.
            int position = Math.max(0, Math.min(startPosition, mImages.size() - 1));
            pager.setCurrentItem(position, false);
            dialog.show();
            // An empty list has no page 0, so no position is reported for it.
            if (imageChangeListener != null && !mImages.isEmpty()) {
                imageChangeListener.onImageChange(position);
            }
        }

        /**
         * Does nothing before show() has run or once the dialog has already closed.
         */
        public void dismiss() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        private class ImagesAdapter extends PagerAdapter {
            @Override
            public int getCount() {
                return mImages.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the page view itself as its key, so an identity
                // comparison is enough.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                final SimpleDraweeView image = new SimpleDraweeView(container.getContext());
                // String.valueOf turns the item into text, giving "null" for a null item, and that
                // text is parsed as the image URI.
                image.setImageURI(Uri.parse(String.valueOf(mImages.get(position))));
                // Zoom is decided when a page is created, so changing allowZooming later affects
                // only pages made afterwards.
                if (allowZooming) {
                    final ScaleGestureDetector zoom = new ScaleGestureDetector(container.getContext(),
                            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                                @Override
                                public boolean onScale(ScaleGestureDetector detector) {
                                    // Multiplies the current scale by the gesture's factor and
                                    // keeps it between 1 and 4: at 3.5 a factor of 1.5 gives 5.25,
                                    // which is stored as 4. A pinch below normal size stays at 1.
                                    float scale = Math.max(1f, Math.min(4f, image.getScaleX() * detector.getScaleFactor()));
                                    image.setScaleX(scale);
                                    image.setScaleY(scale);
                                    return true;
                                }
                            });
                    image.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // The detector sees every event, but the image claims the event only
                            // during a multi-finger touch or while it is zoomed in.
                            zoom.onTouchEvent(event);
                            return event.getPointerCount() > 1 || image.getScaleX() > 1f;
                        }
                    });
                }
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return image;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        }

        /** Closes the viewer on a mostly vertical swipe of a quarter of its height. */
        private class SwipeLayout extends FrameLayout {
            /**
             * The scaled slop is the distance a touch must travel before it counts as a drag. It
             * uses the Builder's context.
             */
            private final int touchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
            private float downX, downY;
            private boolean swiping;

            SwipeLayout(Context context) {
                super(context);
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                // The flag is read on each event, so swipe-to-dismiss can be toggled after show().
                // Multi-finger touches go to the pages, so a pinch is not read as a swipe.
                if (!allowSwipeToDismiss || event.getPointerCount() > 1) {
                    return false;
                }
                // Records where the gesture began. onTouchEvent also measures from downY.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                    swiping = false;
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    float dy = Math.abs(event.getY() - downY);
                    // Takes over only when the vertical travel exceeds the slop and is more than
                    // twice the horizontal travel. With a slop of 16, moving 40 down and 15 across
                    // gives 40 > 16 and 40 > 30, so the swipe starts. Moving 40 down and 25 across
                    // does not, and the gesture is left to the pager.
                    swiping = dy > touchSlop && dy > 2 * Math.abs(event.getX() - downX);
                }
                // Once this returns true, the rest of the gesture goes to onTouchEvent and the
                // children receive a cancel.
                return swiping;
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Closes when the finger lifts more than a quarter of the height away from where
                // it went down, up or down. On a layout 2000 pixels high, that is more than 500
                // pixels.
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(event.getY() - downY) > getHeight() / 4f) {
                    dismiss();
                }
                return swiping;
            }
        }
    }
}
