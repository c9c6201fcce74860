package ru.zaltevio.mydss.utils;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

public class Constants {
    /**
     * Pressed tint for image buttons; darkens the image with grey.
     */
    public static final ColorFilter greyFilter = new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
}
