/*
 * Serves as the app's Application object on top of the PayControl SDK base class. onCreate stores
 * a static reference, then builds the shared SharedSystem and ThemeHelper and sets PayControl
 * logging to 1. Activities reach these objects through the getters. A static visibility flag is
 * kept here for the activities to set as they resume and pause.
 */
package ru.zaltevio.mydss;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.altatro.paycontrol.sdk.PayControlApplication;

import ru.zaltevio.mydss.utils.SharedSystem;
import ru.zaltevio.mydss.utils.theme.ThemeHelper;

public class MyApplication extends PayControlApplication {

    private static MyApplication application;
    private static boolean isVisible;
    private SharedSystem sharedSystem;
    private ThemeHelper themeHelper;

    public static boolean isVisible() {
        return isVisible;
    }

    /**
     * Called from ZalteVioActivity.onResume with true and from onPause with false.
     */
    public static void setIsVisible(boolean visible) {
        isVisible = visible;
    }

    public static MyApplication getApplication() {
        return application;
    }

    public SharedSystem getSharedSystem() {
        return sharedSystem;
    }

    public ThemeHelper getThemeHelper() {
        return themeHelper;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static reference is set only here, so getApplication returns null before onCreate
        // runs, and both helpers stay null until this point.
        application = this;
        sharedSystem = new SharedSystem(this);
        getPayControl().setLogging(1);
        themeHelper = new ThemeHelper(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed right after the base context is attached, before onCreate, so
        // classes in secondary dex files can load.
        MultiDex.install(this);
    }
}
