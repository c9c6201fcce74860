// Stand-in for the outside SDK: decline code (short code shown, full code sent).
package com.altatro.paycontrol.sdk.utils;

public interface PCCalculateDeclineCodeCallback {
    void success(String code, String fullCode);

    void error(PCError error);
}
