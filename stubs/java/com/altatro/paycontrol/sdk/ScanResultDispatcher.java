// Stand-in for the outside SDK: holds the listener given to PayControl.scanQR and tells a key QR
// from an operation QR for the scanner screen.
package com.altatro.paycontrol.sdk;

import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCProcessQRScanResultCallback;
import com.altatro.paycontrol.sdk.utils.PCQRScanResultCallback;

class ScanResultDispatcher {
    private static volatile PCProcessQRScanResultCallback listener;

    static void setListener(PCProcessQRScanResultCallback cb) {
        listener = cb;
    }

    static PCProcessQRScanResultCallback getListener() {
        return listener;
    }

    /** Key QR -> successFromQR(text, true); operation QR -> (text, false); anything else -> error 0. */
    static void processQR(String qrText, PCQRScanResultCallback cb) {
        if (PCKey.fromQR(qrText) != null) {
            cb.successFromQR(qrText, true);
        } else if (Transaction.fromQR(qrText) != null) {
            cb.successFromQR(qrText, false);
        } else {
            cb.error(new PCError(0));
        }
    }
}
