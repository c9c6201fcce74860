package ru.zaltevio.mydss.utils.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;

import java.util.Arrays;

public abstract class DrawableHelper {
    public abstract void setBackground(Context context, View view, int pressedColor,
                                 int defaultColor, int cordRadius);

    public abstract Drawable getPressedColorDrawable(Context context, int pressedColor,
                                             int defaultColor, int cordRadius);

    /**
     * Builds a solid rounded rectangle in one color. All eight radii get the same value because
     * RoundRectShape takes an x and a y radius for each of the four corners, so every corner is
     * equally round.
     */
    public static ShapeDrawable getColorDrawableFromColor(int color, int radius) {

        float[] outerRadii = new float[8];
        Arrays.fill(outerRadii,  radius);

        RoundRectShape topRect = new RoundRectShape(outerRadii, null , null);
        ShapeDrawable drawable = new ShapeDrawable(topRect);
        drawable.getPaint().setColor(color);

        return drawable;
    }
}
