// Stand-in for the outside SDK: one operation fetched from the server.
package com.altatro.paycontrol.sdk.utils;

import com.altatro.paycontrol.sdk.Transaction;

public interface PCISTransactionDataCallback {
    void success(Transaction transaction);

    void error(PCISError error);
}
