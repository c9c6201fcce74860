// Stand-in for the outside SDK: tells whether the device language is Russian (scanner texts).
package com.altatro.paycontrol.sdk;

import java.util.Locale;

class LocaleCheck {
    static boolean isRussianLocale() {
        return "ru".equals(Locale.getDefault().getLanguage());
    }
}
