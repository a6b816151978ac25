/*
 * Starts and stops a frame animation set as the view's background, following the view's
 * visibility.
 */
package com.galvovik.advantage;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows the loading animation of an ad: its background, an animation-list, runs while the view
 * is shown and stops when it is hidden.
 */
class LoadingAnimationImageView extends ImageView {

    LoadingAnimationImageView(Context context) {
        super(context);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Any other background is left alone, so the view also works without an animation.
        Drawable background = getBackground();
        if (background instanceof AnimationDrawable) {
            // isShown checks this view and all its ancestors, so hiding a parent, which also calls
            // this method with that parent as changedView, stops the animation.
            if (isShown()) {
                ((AnimationDrawable) background).start();
            } else {
                ((AnimationDrawable) background).stop();
            }
        }
    }
}
