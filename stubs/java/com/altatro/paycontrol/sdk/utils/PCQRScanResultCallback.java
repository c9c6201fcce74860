// Stand-in for the outside SDK: verdict of ScanResultDispatcher.processQR on a scanned text.
package com.altatro.paycontrol.sdk.utils;

public interface PCQRScanResultCallback {
    void successFromQR(String qrText, boolean isKey);

    void error(PCError error);
}
