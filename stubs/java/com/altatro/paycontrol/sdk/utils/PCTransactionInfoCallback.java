// Stand-in for the outside SDK: an operation read from a scanned operation QR.
package com.altatro.paycontrol.sdk.utils;

import com.altatro.paycontrol.sdk.Transaction;

public interface PCTransactionInfoCallback {
    void success(Transaction transaction);

    void error(PCError error);
}
