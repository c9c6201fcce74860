package ru.zaltevio.mydss.utils;

import android.util.Log;

import ru.zaltevio.mydss.BuildConfig;

/**
 * Logging facade over android.util.Log. Messages go out only in debug builds, because callers log
 * operation data and push tokens. A null message is logged as "null".
 */
public class LogSystem {

    public static void e(String tag, String msg) {
        if (!BuildConfig.DEBUG)
            return;
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        if (!BuildConfig.DEBUG)
            return;
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void w(String tag, String msg) {
        if (!BuildConfig.DEBUG)
            return;
        Log.w(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (!BuildConfig.DEBUG)
            return;
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (!BuildConfig.DEBUG)
            return;
        Log.d(tag, String.valueOf(msg));
    }
}
