package ru.zaltevio.mydss.views;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import ru.zaltevio.mydss.utils.AnimationUtils;

/**
 * Laser line of the QR aim on the main screen: fades in, then runs from the top to the bottom of
 * the aim and back without end.
 */
public class Laser {
    private View aim;
    private ImageView laser;
    private AnimationUtils.StatusAnimation status = AnimationUtils.StatusAnimation.End;

    public Laser(View aim, ImageView laser) {
        this.aim = aim;
        this.laser = laser;
    }

    public void start() {
        if (aim == null || laser == null)
            return;
        status = AnimationUtils.StatusAnimation.Start;
        // An animation runs only once its view is drawn, so the sizes are known when it ends.
        laser.startAnimation(AnimationUtils.getVisibleAnimation(0f, 1f, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (status == AnimationUtils.StatusAnimation.Start)
                    move();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        }, AnimationUtils.TIME_ANIMATION_LASER_SHOW_DURATION, 0));
    }

    public void stop() {
        status = AnimationUtils.StatusAnimation.End;
        if (laser != null)
            laser.clearAnimation();
    }

    /**
     * The move is relative to the laser's own height, so the aim's top and bottom edges are
     * converted into multiples of it.
     */
    private void move() {
        int height = laser.getHeight();
        if (height <= 0)
            return;
        int[] aimPos = new int[2];
        int[] laserPos = new int[2];
        aim.getLocationInWindow(aimPos);
        laser.getLocationInWindow(laserPos);
        float from = (aimPos[1] - laserPos[1]) / (float) height;
        float to = (aimPos[1] + aim.getHeight() - laserPos[1] - height) / (float) height;
        laser.startAnimation(AnimationUtils.getSplashTransitRelativeAnimation(0f, 0f, from, to,
                AnimationUtils.TIME_ANIMATION_LASER_MOVE_DURATION, 0));
    }
}
