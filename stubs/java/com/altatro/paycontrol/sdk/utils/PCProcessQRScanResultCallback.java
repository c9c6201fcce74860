// Stand-in for the outside SDK: result of the QR scanner started by PayControl.scanQR.
package com.altatro.paycontrol.sdk.utils;

public interface PCProcessQRScanResultCallback {
    void successCodeHasBeenScanned(String scanResult, boolean isKey);

    void wrongCodeHasBeenScanned();
}
