package ru.zaltevio.mydss.utils;

public class MyEnums {

    /**
     * Device class, read from the per-configuration resource R.string.type.
     */
    public enum Type {
        Phone,
        Tablet
    }

    /**
     * 1 gives Tablet; any other value gives Phone.
     */
    public static Type convertIntToType(int type) {
        return type == 1 ? Type.Tablet : Type.Phone;
    }

    /**
     * The order matches R.array.array_protection_choose: no password, password, fingerprint.
     */
    public enum KeyProtectionType {
        LockOpen,
        LockClosed,
        Fingerprint
    }

    public enum BlockAppStatus {
        DETECTING_ROOT,
        NO_ROOT,
        ROOT,
        DETECTING_SPY,
        SPY,
        DETECTING_ANTIVIRUSES
    }
}
