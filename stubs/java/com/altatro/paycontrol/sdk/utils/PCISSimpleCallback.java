// Stand-in for the outside SDK: outcome of a server operation (called back on the main thread).
package com.altatro.paycontrol.sdk.utils;

public interface PCISSimpleCallback {
    void success();

    void error(PCISError error);
}
