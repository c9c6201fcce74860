/*
 * Static factories that build view animations from start and end values, a duration and a start
 * offset in milliseconds. A listener or interpolator is attached only when one is given. Single
 * animations cover alpha, translation in pixels or in fractions of the view's size, rotation and
 * scale. The combined ones wrap children built by getVisibleAnimation, getTransitRelativeAnimation
 * or getScaleAnimation in an AnimationSet. The splash builder turns a relative translation into an
 * endless back-and-forth.
 */
package ru.zaltevio.mydss.utils;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationUtils {
    /**
     * Durations here are in milliseconds.
     */
    public static final int TIME_ANIMATION_DURATION = 125;
    public static final int TIME_ANIMATION_LASER_SHOW_DURATION = 750;
    public static final int TIME_ANIMATION_LASER_MOVE_DURATION = 1000;

    /**
     * The alpha range also serves as the scale range; for example, 0 to 1 fades in while growing
     * from nothing to full size, scaling about the horizontal center of the top edge.
     */
    public static Animation getZoomAnimation(float fAlphaStart, float fAlphaEnd, Animation.AnimationListener listener, int duration, int delay) {
        // Passing false lets each child keep its own interpolator rather than sharing the set's.
        AnimationSet animationSet = new AnimationSet(false);
        float fScaleStart = fAlphaStart;
        float fScaleEnd = fAlphaEnd;
        AlphaAnimation alphaAnimation = new AlphaAnimation(fAlphaStart,fAlphaEnd);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setStartOffset(delay);
        ScaleAnimation scaleAnimation = new ScaleAnimation(fScaleStart, fScaleEnd, fScaleStart, fScaleEnd,
                Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0f);
        scaleAnimation.setDuration(duration);
        scaleAnimation.setStartOffset(delay);
        // The listener goes on the scale child only, not on the set.
        if (listener != null)
            scaleAnimation.setAnimationListener(listener);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);

        return animationSet;
    }

    /**
     * A set that wraps a single alpha animation; the listener goes on that child.
     */
    public static Animation getAlphaAnimation(float fAlphaStart, float fAlphaEnd, Animation.AnimationListener listener, int duration, int delay) {
        AnimationSet animationSet = new AnimationSet(false);
        AlphaAnimation alphaAnimation = new AlphaAnimation(fAlphaStart,fAlphaEnd);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setStartOffset(delay);
        if (listener != null)
            alphaAnimation.setAnimationListener(listener);
        animationSet.addAnimation(alphaAnimation);

        return animationSet;
    }

    /**
     * One full clockwise turn about the view's center, repeated without end.
     */
    public static Animation getRotateAnimation(int nDuration, int nStartTime, Interpolator interpolator) {
        RotateAnimation rotate = new RotateAnimation(0.0F, 360.0F,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(nDuration);
        rotate.setStartOffset(nStartTime);
        if (interpolator != null)
            rotate.setInterpolator(interpolator);
        rotate.setRepeatCount(Animation.INFINITE);

        return rotate;
    }

    public static Animation getSplashTransitRelativeAnimation(float fMoveXFrom, float fMoveXTo, float fMoveYFrom, float fMoveYTo, int nDuration, int nStartTime) {
        // Built with no listener and with AccelerateDecelerateInterpolator, so the motion eases at
        // both ends of each pass.
        Animation animation = getTransitRelativeAnimation(fMoveXFrom, fMoveXTo, fMoveYFrom, fMoveYTo, null, nDuration, nStartTime, new AccelerateDecelerateInterpolator());

        animation.setRepeatCount(Animation.INFINITE);
        // REVERSE with INFINITE makes the view move there and back for as long as the animation
        // runs.
        animation.setRepeatMode(Animation.REVERSE);

        return animation;
    }

    /**
     * Values are fractions of the view's own size; for example, x from 0 to 1 moves the view right
     * by one full width.
     */
    public static Animation getTransitRelativeAnimation(float fMoveXFrom, float fMoveXTo, float fMoveYFrom, float fMoveYTo, Animation.AnimationListener listener, int nDuration, int nStartTime, Interpolator interpolator) {
        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, fMoveXFrom, TranslateAnimation.RELATIVE_TO_SELF,fMoveXTo,
                TranslateAnimation.RELATIVE_TO_SELF,fMoveYFrom, TranslateAnimation.RELATIVE_TO_SELF,fMoveYTo);

        animation.setDuration(nDuration);
        animation.setStartOffset(nStartTime);
        if (interpolator != null)
            animation.setInterpolator(interpolator);
        if (listener != null) {
            animation.setAnimationListener(listener);
        }

        return animation;
    }

    /**
     * Values are absolute pixel offsets; for example, 0 to 100 on x moves the view by 100 pixels.
     */
    public static Animation getTransitAnimation(float fMoveXFrom, float fMoveXTo, float fMoveYFrom, float fMoveYTo, Animation.AnimationListener listener, int nDuration, int nStartTime, Interpolator interpolator) {
        TranslateAnimation animation = new TranslateAnimation(fMoveXFrom, fMoveXTo, fMoveYFrom, fMoveYTo);

        animation.setDuration(nDuration);
        animation.setStartOffset(nStartTime);
        if (interpolator != null)
            animation.setInterpolator(interpolator);
        if (listener != null)
            animation.setAnimationListener(listener);

        return animation;
    }

    /**
     * Combines an alpha change with a relative move. The listener and interpolator go on the set
     * only, and both children are built with the same duration and offset.
     */
    public static Animation getVisibleTransformAnimation(float fVisibleFrom, float fVisibleTo, float fMoveXFrom, float fMoveXTo, float fMoveYFrom, float fMoveYTo, Animation.AnimationListener listener, int nDuration, int nStartTime, Interpolator interpolator) {
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setDuration(nDuration);
        animationSet.setStartOffset(nStartTime);
        if (listener != null)
            animationSet.setAnimationListener(listener);
        if (interpolator != null)
            animationSet.setInterpolator(interpolator);
        animationSet.addAnimation(getVisibleAnimation(fVisibleFrom, fVisibleTo, null, nDuration, nStartTime));
        animationSet.addAnimation(getTransitRelativeAnimation(fMoveXFrom, fMoveXTo, fMoveYFrom, fMoveYTo, null, nDuration, nStartTime, null));

        return animationSet;
    }

    /**
     * Follows the same pattern as getVisibleTransformAnimation, but pairs the alpha change with a
     * uniform scale.
     */
    public static Animation getVisibleScaleAnimation(float fVisibleFrom, float fVisibleTo, float fScaleFrom, float fScaleTo, Animation.AnimationListener listener, int nDuration, int nStartTime, Interpolator interpolator) {
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setDuration(nDuration);
        animationSet.setStartOffset(nStartTime);
        if (listener != null)
            animationSet.setAnimationListener(listener);
        if (interpolator != null)
            animationSet.setInterpolator(interpolator);

        animationSet.addAnimation(getVisibleAnimation(fVisibleFrom, fVisibleTo, null, nDuration, nStartTime));
        // The five-argument overload is used, so the scale child gets no interpolator of its own.
        animationSet.addAnimation(getScaleAnimation(fScaleFrom, fScaleTo, null, nDuration, nStartTime));

        return animationSet;
    }

    public static Animation getVisibleAnimation(float fVisibleFrom, float fVisibleTo, Animation.AnimationListener listener, int nDuration, int nStartTime) {
        AlphaAnimation animation = new AlphaAnimation(fVisibleFrom,fVisibleTo);
        animation.setDuration(nDuration);
        animation.setStartOffset(nStartTime);
        if (listener != null)
            animation.setAnimationListener(listener);

        return animation;
    }

    /**
     * Scales both axes equally about the view's center; for example, 0.5 to 1 grows the view from
     * half size.
     */
    public static Animation getScaleAnimation(float fScaleFrom, float fScaleTo, Animation.AnimationListener listener, int nDuration, int nStartTime, Interpolator interpolator) {
        ScaleAnimation animation = new ScaleAnimation(fScaleFrom, fScaleTo, fScaleFrom, fScaleTo,
                Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);

        animation.setDuration(nDuration);
        animation.setStartOffset(nStartTime);
        if (listener != null)
            animation.setAnimationListener(listener);
        if (interpolator != null)
            animation.setInterpolator(interpolator);

        return animation;
    }

    /**
     * Only the width changes, with the pivot at the center; the y scale stays at 1.
     */
    public static Animation getScaleXAnimation(float fScaleFrom, float fScaleTo, Animation.AnimationListener listener, int nDuration, int nStartTime, Interpolator interpolator) {
        ScaleAnimation animation = new ScaleAnimation(fScaleFrom, fScaleTo, 1f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);

        animation.setDuration(nDuration);
        animation.setStartOffset(nStartTime);
        if (listener != null)
            animation.setAnimationListener(listener);
        if (interpolator != null)
            animation.setInterpolator(interpolator);

        return animation;
    }

    /**
     * The same as the six-argument overload, except that no interpolator can be set.
     */
    public static Animation getScaleAnimation(float fScaleFrom, float fScaleTo, Animation.AnimationListener listener, int nDuration, int nStartTime) {
        ScaleAnimation animation = new ScaleAnimation(fScaleFrom, fScaleTo, fScaleFrom, fScaleTo,
                Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);

        animation.setDuration(nDuration);
        animation.setStartOffset(nStartTime);
        if (listener != null)
            animation.setAnimationListener(listener);

        return animation;
    }

    public enum StatusAnimation {
        Start,
        End
    }
}
