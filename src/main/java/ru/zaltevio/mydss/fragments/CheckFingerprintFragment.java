/*
 * Adds fingerprint unlocking to password screens. checkTypeKey finds the key's stored protection
 * item and, if it is fingerprint type, starts the sensor through MainActivity, which later calls
 * fingerprintPass; that password goes to the subclass's confirm. The listener is set in updateUI
 * and removed in pause, so only a resumed screen gets results, and a subclass overriding either
 * method must call super. checkError handles a rejected password, and showError replaces the
 * current screen with an error screen.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Build;

import com.altatro.paycontrol.sdk.PCKey;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCISError;
import com.altatro.paycontrol.sdk.utils.PCISSimpleCallback;

import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.fingerprint.ProtectionItem;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.MyEnums;
import ru.zaltevio.mydss.utils.SharedUtils;

public abstract class CheckFingerprintFragment extends CPFragment implements MainActivity.OnFingerprintPassListener {

    protected void checkTypeKey(String keyName) {
        ProtectionItem protectionItem = getSharedSystem().findProtectionItem(keyName);
        if (protectionItem != null && protectionItem.getType() == MyEnums.KeyProtectionType.Fingerprint) {
            startFingerPrintSensor(protectionItem.getSalt(), keyName);
        }
    }

    public void startFingerPrintSensor(byte[] salt, String keyName) {
        // Needs API 23 or later and available fingerprint auth. Otherwise no prompt starts and the
        // error screen opens with a null key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getMainActivity().isFingerprintAuthAvailable()) {
            getMainActivity().createPasswordWithFingerprint(salt, keyName);
            hideUIForFingerPrint();
        } else {
            showError(null, ErrorFragment.ErrorType.ErrorPwdNoFingerprint);
        }
    }

    public void checkError(PCKey key) {
        ProtectionItem protectionItem = getSharedSystem().findProtectionItem(key.getKeyName());
        // A key without fingerprint protection counts the failed attempt and shows the PCError(8)
        // message. A fingerprint-protected key instead opens ErrorPwdNewFingerprint.
        if (protectionItem == null || protectionItem.getType() != MyEnums.KeyProtectionType.Fingerprint) {
            getSharedSystem().increaseInvalidPasswordSubmissions(key);
            getMainActivity().showSnack(new PCError(8).getMessage());
            if (key.isCollectDeviceInfo()) {
                // The outcome of this report is ignored either way.
                getPayControl().doSendPasswordInvalid(key, new PCISSimpleCallback() {
                    @Override
                    public void success() {

                    }

                    @Override
                    public void error(PCISError pcisError) {

                    }
                });
            }
        } else {
            showError(key, ErrorFragment.ErrorType.ErrorPwdNewFingerprint);
        }
    }

    protected void showError(PCKey key, ErrorFragment.ErrorType type) {
        // Pops the current screen before opening the error screen. key may be null, as it is when
        // called from startFingerPrintSensor.
        FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);
        FragmentSystem.openErrorFragment(key, type, SharedUtils.getInstance().getKeyName(), null, null, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Right);
    }

    protected abstract void confirm(String password);

    protected abstract void hideUIForFingerPrint();

    @Override
    public void updateUI() {
        getMainActivity().setOnFingerprintPassListener(this);
    }

    @Override
    protected void pause() {
        getMainActivity().setOnFingerprintPassListener(null);
    }

    @Override
    public void fingerprintPass(String password, byte[] salt) {
        confirm(password);
    }
}
