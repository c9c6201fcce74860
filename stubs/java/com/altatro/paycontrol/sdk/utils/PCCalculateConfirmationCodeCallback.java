// Stand-in for the outside SDK: confirmation code (short code shown, full code sent).
package com.altatro.paycontrol.sdk.utils;

public interface PCCalculateConfirmationCodeCallback {
    void success(String code, String fullCode);

    void error(PCError error);
}
