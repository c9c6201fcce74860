/*
 * Serializable record of one key's protection: its name, its protection type and an optional salt,
 * which the two-argument constructor leaves null.
 */
package ru.zaltevio.mydss.fingerprint;

import java.io.Serializable;

import ru.zaltevio.mydss.utils.MyEnums.KeyProtectionType;

/**
 * How a stored key is protected. The salt is set for fingerprint protection only.
 */
public class ProtectionItem implements Serializable {
    /**
     * Java serialization rejects a stream written under a different version id.
     */
    private static final long serialVersionUID = 1L;

    private String keyName;
    private KeyProtectionType type;
    private byte[] salt;

    public ProtectionItem(String keyName, KeyProtectionType type) {
        this(keyName, type, null);
    }

    public ProtectionItem(String keyName, KeyProtectionType type, byte[] salt) {
        this.keyName = keyName;
        this.type = type;
        this.salt = salt;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public KeyProtectionType getType() {
        return type;
    }

    public void setType(KeyProtectionType type) {
        this.type = type;
    }

    /**
     * The array is handed out and stored as is, without a copy, so a caller's change shows in the
     * item.
     */
    public byte[] getSalt() {
        return salt;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }
}
