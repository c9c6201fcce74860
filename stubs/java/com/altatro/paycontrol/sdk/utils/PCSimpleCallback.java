// Stand-in for the outside SDK: outcome of a local operation (called back before the call returns).
package com.altatro.paycontrol.sdk.utils;

public interface PCSimpleCallback {
    void success();

    void error(PCError error);
}
