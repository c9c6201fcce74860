// Stand-in for the outside SDK: every stored key, in storage order.
package com.altatro.paycontrol.sdk.utils;

import com.altatro.paycontrol.sdk.KeyInfo;

public interface PCListKeysCallback {
    void success(KeyInfo[] keys);

    void error(PCError error);
}
