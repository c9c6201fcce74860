// Stand-in for the outside SDK: ids of the pending operations the server holds for the key's user.
package com.altatro.paycontrol.sdk.utils;

public interface PCISListTransactionsCallback {
    void success(String[] transactionIds);

    void error(PCISError error);
}
