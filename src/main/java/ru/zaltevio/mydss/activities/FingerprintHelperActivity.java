/*
 * Abstract activity that turns a cipher unlocked by a fingerprint into a password string for its
 * subclass. createPasswordWithFingerprint stores the salt and shows a dialog holding the crypto
 * object from CryptoUtils. onFingerprintSuccess then hands the cipher to tryEncrypt, which ends in
 * either fingerprintPass with the Base64 ciphertext or fingerprintError. The fingerprint and
 * keyguard managers are fetched in initInterface, and only when the version check passes.
 */
package ru.zaltevio.mydss.activities;

import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.util.Base64;
import android.util.Log;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.fingerprint.CryptoUtils;
import ru.zaltevio.mydss.fingerprint.FingerprintAuthenticationDialogFragment;
import ru.zaltevio.mydss.fingerprint.FingerprintUiHelper;
import ru.zaltevio.mydss.utils.AndroidVersionUtil;
import ru.zaltevio.mydss.utils.LogSystem;

abstract public class FingerprintHelperActivity extends ZalteVioActivity {

    private static final String DIALOG_FRAGMENT_TAG = "FingerprintFragment";

    private byte[] salt;
    private KeyguardManager mKeyguardManager;
    private FingerprintManager mFingerprintManager;

    abstract public void fingerprintError();

    abstract public void fingerprintPass(String pass, byte[] salt);

    public FingerprintManager getFingerprintManager() {
        return mFingerprintManager;
    }

    public boolean isFingerprintAuthAvailable() {
        // Both the system fingerprint check and CryptoUtils.prepare must succeed; the managers
        // passed in are null wherever initInterface skipped fetching them.
        return FingerprintUiHelper.isFingerprintAuthAvailable(mFingerprintManager, mKeyguardManager)
                && CryptoUtils.prepare();
    }

    @Override
    protected void initInterface() {
        // When the version check fails, both managers stay null.
        if (AndroidVersionUtil.isGreaterThanM()) {
            mKeyguardManager = getSystemService(KeyguardManager.class);
            mFingerprintManager = getSystemService(FingerprintManager.class);
        }
    }

    /**
     * A null crypto object goes straight to fingerprintError; otherwise its cipher encrypts the
     * stored salt.
     */
    public void onFingerprintSuccess(FingerprintManager.CryptoObject cryptoObject) {
        if (cryptoObject != null) {
            tryEncrypt(cryptoObject.getCipher());
        } else {
            Log.e(getLogTag(), "cryptoObject is null");
            fingerprintError();
        }
    }


    /**
     * Encrypts the salt followed by the password marker and passes the result on.
     *
     * @param cipher a cipher unlocked by the fingerprint, used for encrypting data.
     */
    private void tryEncrypt(Cipher cipher) {

        try {
            final byte[] passBytes = "ZALTEVIO_PASS__".getBytes();
            // The plaintext is the salt followed by the 15-byte marker; for example, a 16-byte
            // salt gives 31 bytes. The salt must already be set by createPasswordWithFingerprint.
            byte[] bytes = new byte[salt.length + passBytes.length];
            System.arraycopy(salt, 0, bytes, 0, salt.length);
            System.arraycopy(passBytes, 0, bytes, salt.length, passBytes.length);
            bytes = cipher.doFinal(bytes);
            if (bytes != null) {
                // trim drops the trailing line break that Base64.DEFAULT appends; line breaks
                // inside longer output stay.
                String result = Base64.encodeToString(bytes, Base64.DEFAULT).trim();
                LogSystem.d(getLogTag(), "fingerprintPass");
                // The subclass receives both the encoded ciphertext and the raw salt; if doFinal
                // returns null, neither callback runs.
                fingerprintPass(result, salt);
            }
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            // Error Encrypting.
            Log.e(getLogTag(), "Failed to encrypt the data with the generated key."
                    + e.getMessage());
            fingerprintError();
        }
    }

    public void createPasswordWithFingerprint(byte[] salt, String keyName) {
        // The salt is kept for tryEncrypt, which reads it after the dialog succeeds; a second call
        // before then replaces it.
        this.salt = salt;
        FingerprintAuthenticationDialogFragment mFragment = new FingerprintAuthenticationDialogFragment();
        mFragment.setCryptoObject(CryptoUtils.getCryptoObject());
        // With a key name, the name is formatted into the title; without one, the generic save-key
        // title is used.
        if (keyName != null)
            mFragment.setTitle(String.format(getString(R.string.dialog_title_fingerprint_pwd_key), keyName));
        else
            mFragment.setTitle(getString(R.string.dialog_title_fingerprint_save_key));
        mFragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
    }
}
