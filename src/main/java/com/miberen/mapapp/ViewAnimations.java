/*
 * Show and hide helpers for views: fades use the app's fade animations, and show and hide use
 * circular reveals on Lollipop and later with plain visibility changes below it. Each animated
 * hiding path sets the final visibility only when its animation ends, so the view stays drawn
 * while it plays. Reveal hiding leaves the view INVISIBLE, while fades and the pre-Lollipop path
 * leave it GONE.
 */
package com.miberen.mapapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.miberen.mapapp.util.AppLog;

/**
 * Some common simple view animations.
 */
public class ViewAnimations {

    public static final Animation loadAnimation(Context ctx, int id) {
        return AnimationUtils.loadAnimation(ctx, id);
    }

    public static final void fadeIn(Context ctx, View v) {
        // An already visible view gets no animation; INVISIBLE and GONE views both fade in.
        switch (v.getVisibility()) {
            case View.VISIBLE:
                v.setVisibility(View.VISIBLE);
                break;
            default:
                Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.fade_in);
                v.startAnimation(anim);
                v.setVisibility(View.VISIBLE);
                break;
        }
    }

    public static final void fadeOut(final Context ctx, final View v) {
        if (v != null) {
            // isShown is also false when an ancestor is hidden or the view is detached; then the
            // view is hidden at once, since the fade would not be seen.
            if (!v.isShown()) {
                v.setVisibility(View.GONE);
            } else {
                final Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.fade_out);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation a) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation a) {
                    }

                    @Override
                    public void onAnimationEnd(Animation a) {
                        v.setVisibility(View.GONE);
                    }
                });
                v.startAnimation(anim);
            }
        }
    }

    final static void fadeOutAndRemove(final Context ctx, final ViewGroup parent, final View v) {
        final Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.fade_out);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                v.setVisibility(View.GONE);
                // Removal waits for the end of the fade; removing at once would cut the animation
                // off.
                parent.removeView(v);
            }
        });
        v.startAnimation(anim);
    }

    /**
     * Shows the specified view, using a circular reveal animation on Lollipop and later.
     */
    public static void show(View view) {
        // Matches both INVISIBLE and GONE, so it also undoes hide, which leaves INVISIBLE on
        // Lollipop and later.
        if (view.getVisibility() != View.VISIBLE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                revealShow(view);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the specified view, using a circular reveal animation on Lollipop and later.
     */
    public static void hide(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                revealHide(view);
            } else {
                // Below Lollipop the view becomes GONE and gives up its layout space, unlike the
                // INVISIBLE left by the reveal.
                view.setVisibility(View.GONE);
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void revealShow(View view) {
        // createCircularReveal throws on a detached view: a view that is not attached yet (a
        // screen whose data is in before its first layout) is shown without the animation.
        if (!view.isAttachedToWindow()) {
            view.setVisibility(View.VISIBLE);
        } else {
            try {
                // Prepare the dimensions.
                int cX = (view.getLeft() + view.getRight()) / 2;
                // The centre is the midpoint of the view's left and right and of its top and
                // bottom bounds.
                int cY = (view.getTop() + view.getBottom()) / 2;
                int width = view.getWidth();
                int height = view.getHeight();
                // The end radius is the longer side: a 200 by 100 view opens to radius 200.
                int finalRadius = Math.max(width, height);

                Animator animator = ViewAnimationUtils.createCircularReveal(view, cX, cY, 0, finalRadius);
                // Made visible before the start, so the clip grows from radius 0 instead of the
                // view appearing in full first.
                view.setVisibility(View.VISIBLE);
                animator.start();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void revealHide(final View view) {
        // createCircularReveal throws on a detached view, so such a view is hidden directly.
        if (!view.isAttachedToWindow()) {
            view.setVisibility(View.INVISIBLE);
            return;
        }
        // Prepare the dimensions.
        int cX = (view.getLeft() + view.getRight()) / 2;
        int cY = (view.getTop() + view.getBottom()) / 2;
        int width = view.getWidth();
        // The circle starts at the view's width and shrinks to 0: a 300 px wide view closes from
        // radius 300.
        float r = width;

        Animator animator = ViewAnimationUtils.createCircularReveal(view, cX, cY, r, 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // INVISIBLE only once the circle has closed, so the view is drawn throughout the
                // animation.
                view.setVisibility(View.INVISIBLE);
            }
        });

        animator.start();
    }
}
