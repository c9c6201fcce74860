package ru.zaltevio.mydss.utils;

import android.util.Log;

import ru.zaltevio.mydss.BuildConfig;

/**
 * Logging facade over android.util.Log. Messages go out only in debug builds, because callers log
 * operation data and push tokens. It never throws, and a null message is logged as "null".
 */
public class LogSystem {

    public static void e(String tag, String msg) {
        if (!BuildConfig.DEBUG)
            return;
        try {
            Log.e(tag, String.valueOf(msg));
        } catch (Exception ignored) {
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        if (!BuildConfig.DEBUG)
            return;
        try {
            Log.e(tag, String.valueOf(msg), t);
        } catch (Exception ignored) {
        }
    }

    public static void w(String tag, String msg) {
        if (!BuildConfig.DEBUG)
            return;
        try {
            Log.w(tag, String.valueOf(msg));
        } catch (Exception ignored) {
        }
    }

    public static void i(String tag, String msg) {
        if (!BuildConfig.DEBUG)
            return;
        try {
            Log.i(tag, String.valueOf(msg));
        } catch (Exception ignored) {
        }
    }

    public static void d(String tag, String msg) {
        if (!BuildConfig.DEBUG)
            return;
        try {
            Log.d(tag, String.valueOf(msg));
        } catch (Exception ignored) {
        }
    }
}
