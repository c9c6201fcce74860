package ru.zaltevio.mydss.utils.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

public class DrawableThanLHelper extends DrawableHelper {

    @SuppressWarnings("deprecation")
    @Override
    public void setBackground(Context context, View view, int normalColor,
                              int pressedColor, int cornerRadius) {
        view.setBackgroundDrawable(getPressedColorDrawable(context, normalColor, pressedColor, cornerRadius));
    }

    @Override
    public Drawable getPressedColorDrawable(Context context, int normalColor, int pressedColor, int cornerRadius) {
        // The same rounded shape is given as content and as mask, which keeps the ripple inside
        // the rounded corners.
        return new RippleDrawable(getPressedColorSelector(normalColor, pressedColor),
                getColorDrawableFromColor(normalColor, cornerRadius), getColorDrawableFromColor(normalColor, cornerRadius));
    }

    /**
     * ColorStateList takes the first matching state set, so the empty set must stay last as the
     * fallback. Pressed, focused and activated all map to pressedColor, and every other state maps
     * to normalColor.
     */
    private ColorStateList getPressedColorSelector(int normalColor, int pressedColor) {
        return new ColorStateList(
                new int[][] {
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_focused},
                        new int[]{android.R.attr.state_activated},
                        new int[]{} //default state
                },
                new int[] {pressedColor, pressedColor, pressedColor, normalColor}
        );
    }
}
