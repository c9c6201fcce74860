/*
 * Holds process-wide state in one lazily created instance: the key and transaction currently in
 * use, a key name, and the app's block status. The status drives isRooted, isSpy and isBlockApp,
 * which group detecting and confirmed states together.
 */
package ru.zaltevio.mydss.utils;

import com.altatro.paycontrol.sdk.PCKey;
import com.altatro.paycontrol.sdk.Transaction;

public class SharedUtils {

    private PCKey currentKey;
    private Transaction currentTransaction;
    private String keyName;
    private static SharedUtils instance;

    private MyEnums.BlockAppStatus blockAppStatus;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static SharedUtils getInstance() {
        if (instance == null)
            instance = new SharedUtils();

        return instance;
    }

    public Transaction getCurrentTransaction() {
        return currentTransaction;
    }

    public void setCurrentTransaction(Transaction currentTransaction) {
        this.currentTransaction = currentTransaction;
    }

    public PCKey getCurrentKey() {
        return currentKey;
    }

    public void setCurrentKey(PCKey currentKey) {
        this.currentKey = currentKey;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }



    public boolean isRooted() {
        return getBlockApp() == MyEnums.BlockAppStatus.DETECTING_ROOT
                || getBlockApp() == MyEnums.BlockAppStatus.ROOT;
    }

    public boolean isSpy() {
        return getBlockApp() == MyEnums.BlockAppStatus.DETECTING_SPY
                || getBlockApp() == MyEnums.BlockAppStatus.SPY;
    }

    public boolean checkingAntiviruses() {
        return getBlockApp() == MyEnums.BlockAppStatus.DETECTING_ANTIVIRUSES;
    }

    /**
     * True for the root and spy statuses, both detecting and confirmed. DETECTING_ANTIVIRUSES
     * alone does not block.
     */
    public boolean isBlockApp() {
        return isRooted() || isSpy();
    }

    /**
     * Until setBlockApp is called, the status reads as DETECTING_ROOT, so isRooted and isBlockApp
     * start out true.
     */
    public MyEnums.BlockAppStatus getBlockApp() {
        if (blockAppStatus == null) {
            blockAppStatus = MyEnums.BlockAppStatus.DETECTING_ROOT;
        }
        return blockAppStatus;
    }

    public void setBlockApp(MyEnums.BlockAppStatus status) {
        blockAppStatus = status;
    }
}
