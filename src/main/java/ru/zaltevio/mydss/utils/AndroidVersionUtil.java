/*
 * Static checks of the running device's API level. Each returns true when the level is at least
 * the named release, so that release itself also counts as greater.
 */
package ru.zaltevio.mydss.utils;

import android.os.Build;

public class AndroidVersionUtil {

    public static boolean isGreaterThanKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isGreaterThanJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isGreaterThanL() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isGreaterThanM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isGreaterThanN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
