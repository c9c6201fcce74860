package ru.zaltevio.mydss.fingerprint;

import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

import ru.zaltevio.mydss.utils.LogSystem;

/**
 * Holds the encrypt cipher that the fingerprint unlocks. The AES key lives in the Android
 * keystore and is created on first use. Encryption must give the same bytes for the same input
 * at every unlock, as the result is a key password; so randomized encryption is off and the IV is
 * fixed at zero.
 */
public class CryptoUtils {
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_NAME = "mydss_fingerprint_key";
    private static final String TRANSFORMATION = KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7;

    private static Cipher cipher;

    /**
     * Creates or loads the key and inits a new encrypt cipher. False on any failure.
     */
    public static boolean prepare() {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            if (!keyStore.containsAlias(KEY_NAME)) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
                keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setRandomizedEncryptionRequired(false)
                        .setUserAuthenticationRequired(true)
                        .build());
                keyGenerator.generateKey();
            }
            Key key = keyStore.getKey(KEY_NAME, null);
            Cipher newCipher = Cipher.getInstance(TRANSFORMATION);
            newCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
            cipher = newCipher;
            return true;
        } catch (Exception e) {
            LogSystem.e("CryptoUtils", "prepare: " + e);
            cipher = null;
            return false;
        }
    }

    /**
     * Null until prepare succeeded.
     */
    public static FingerprintManager.CryptoObject getCryptoObject() {
        return cipher != null ? new FingerprintManager.CryptoObject(cipher) : null;
    }
}
