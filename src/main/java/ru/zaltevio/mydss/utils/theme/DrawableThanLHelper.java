package ru.zaltevio.mydss.utils.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

public class DrawableThanLHelper extends DrawableHelper {

    @SuppressWarnings("deprecation")
    @Override
    public void setBackground(Context context, View view, int pressedColor,
                              int defaultColor, int cordRadius) {
        view.setBackgroundDrawable(getPressedColorDrawable(context, pressedColor, defaultColor, cordRadius));
    }

    @Override
    public Drawable getPressedColorDrawable(Context context, int pressedColor, int defaultColor, int cordRadius) {
        // The same rounded shape is given as content and as mask, which keeps the ripple inside
        // the rounded corners.
        return new RippleDrawable(getPressedColorSelector(pressedColor, defaultColor),
                getColorDrawableFromColor(pressedColor, cordRadius), getColorDrawableFromColor(pressedColor, cordRadius));
    }

    /**
     * ColorStateList takes the first matching state set, so the empty set must stay last as the
     * fallback. Pressed, focused and activated all map to normalColor, and every other state maps
     * to pressedColor.
     */
    private ColorStateList getPressedColorSelector(int pressedColor, int normalColor) {
        return new ColorStateList(
                new int[][] {
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_focused},
                        new int[]{android.R.attr.state_activated},
                        new int[]{} //default state
                },
                new int[] {normalColor, normalColor, normalColor, pressedColor}
        );
    }
}
