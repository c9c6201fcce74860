/*
 * Builds filled rounded-rectangle drawables for view backgrounds. Subclasses decide how a normal
 * and a pressed color become one drawable and how it is attached to a view, and the shared static
 * factory supplies the solid shapes they use.
 */
package ru.zaltevio.mydss.utils.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;

import java.util.Arrays;

public abstract class DrawableHelper {
    public abstract void setBackground(Context context, View view, int normalColor,
                                 int pressedColor, int cornerRadius);

    public abstract Drawable getPressedColorDrawable(Context context, int normalColor,
                                             int pressedColor, int cornerRadius);

    public static ShapeDrawable getColorDrawableFromColor(int color, int radius) {

        // The eight values are the x and y radii of the four corners, so filling them with one
        // radius rounds every corner equally.
        float[] outerRadii = new float[8];
        Arrays.fill(outerRadii,  radius);

        RoundRectShape shape = new RoundRectShape(outerRadii, null , null);
        ShapeDrawable drawable = new ShapeDrawable(shape);
        drawable.getPaint().setColor(color);

        return drawable;
    }
}
