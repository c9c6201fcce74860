// Stand-in for the outside SDK: the Application base class that creates the PayControl singleton.
package com.altatro.paycontrol.sdk;

import android.app.Application;

public abstract class PayControlApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PayControl.init(this);
    }

    public PayControl getPayControl() {
        return PayControl.getInstance();
    }
}
