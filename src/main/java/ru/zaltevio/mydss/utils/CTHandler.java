/*
 * Lazily creates one main-looper Handler; the synchronized get hands every thread the same
 * instance.
 */
package ru.zaltevio.mydss.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Shared handler on the main looper.
 */
public class CTHandler {
    private static Handler handler;

    public static synchronized Handler get() {
        if (handler == null)
            handler = new Handler(Looper.getMainLooper());
        return handler;
    }
}
