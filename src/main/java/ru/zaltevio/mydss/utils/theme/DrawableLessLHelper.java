/*
 * Supplies a pressed-state background made of two rounded solid shapes: getPressedColorDrawable
 * builds a StateListDrawable, and setBackground attaches it to the view using a setter chosen by
 * platform version.
 */
package ru.zaltevio.mydss.utils.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import ru.zaltevio.mydss.utils.AndroidVersionUtil;

public class DrawableLessLHelper extends DrawableHelper {
    @Override
    @SuppressWarnings("deprecation")
    public void setBackground(Context context, View view, int normalColor,
                              int pressedColor, int cornerRadius) {
        // The newer setBackground setter is used when the version check passes; otherwise the
        // deprecated setBackgroundDrawable is used, hence the warning suppression.
        if (AndroidVersionUtil.isGreaterThanJellyBean()) {
            view.setBackground(getPressedColorDrawable(context, normalColor, pressedColor, cornerRadius));
        } else {
            view.setBackgroundDrawable(getPressedColorDrawable(context, normalColor, pressedColor, cornerRadius));
        }
    }

    @Override
    public Drawable getPressedColorDrawable(Context context, int normalColor,
                                            int pressedColor, int cornerRadius) {
        StateListDrawable stateListDrawable = new StateListDrawable();

        // States are matched in order, so the pressed entry must precede the empty set, which
        // matches every state and acts as the fallback.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                getColorDrawableFromColor(pressedColor, cornerRadius));

        stateListDrawable.addState(new int[]{},
                getColorDrawableFromColor(normalColor, cornerRadius));

        return stateListDrawable;
    }
}
