// Stand-in for the outside SDK: logging switched on by PayControl.setLogging(level > 0); never throws.
package com.altatro.paycontrol.sdk;

import android.util.Log;

class DebugLog {
    static volatile int level;

    static void debug(String tag, String msg) {
        try {
            if (level > 0) Log.d(tag, String.valueOf(msg));
        } catch (Throwable ignored) {
        }
    }

    static void info(String tag, String msg) {
        try {
            if (level > 0) Log.i(tag, String.valueOf(msg));
        } catch (Throwable ignored) {
        }
    }

    static void error(String tag, String msg, Throwable t) {
        try {
            if (level > 0) Log.e(tag, String.valueOf(msg), t);
        } catch (Throwable ignored) {
        }
    }
}
