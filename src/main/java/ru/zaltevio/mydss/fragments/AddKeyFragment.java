/*
 * Base for the add-key screens: it checks a password against the current key's policy, registers
 * the key with the server, then stores it. After the policy check, confirm goes to registration,
 * which tries fingerprint registration and then push-token registration, and then to successStore
 * and store. A step that does not apply passes straight to the next one, and a server error leaves
 * through showError to an error screen. The password and protection item are kept in fields
 * because the later asynchronous callbacks and the error screen need them. Subclasses supply
 * showError and showNormal for their hint line.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.view.View;

import com.altatro.paycontrol.sdk.KeyInfo;
import com.altatro.paycontrol.sdk.PCKey;
import com.altatro.paycontrol.sdk.PushNotificationData;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCISError;
import com.altatro.paycontrol.sdk.utils.PCISSimpleCallback;
import com.altatro.paycontrol.sdk.utils.PCListKeysCallback;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.fingerprint.ProtectionItem;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.Password;
import ru.zaltevio.mydss.utils.SharedUtils;

public abstract class AddKeyFragment extends CPFragment {
    /**
     * Set by the subclass; it is 0 until then and picks the hint text in getPolicyMessage.
     */
    private int passwordPolicy;
    private ProtectionItem item;
    protected String password;

    // 7: password not specified, 27: password does not satisfy the key's policy
    public int verifyPassword(PCKey key, String password) {
        int result = 0;
        // Null or empty returns 7 before the policy check, so Password.isValid never receives
        // null.
        if ((password == null) || (password.length() == 0))
            result = 7;

        if (result == 0) {
            if (!Password.isValid(password, key.getPasswordPolicy()))
                result = 27;
        }

        return result;
    }

    protected void setPasswordPolicy(int passwordPolicy) {
        this.passwordPolicy = passwordPolicy;
    }


    /**
     * Policies 0 and 1 share the same text; any other value yields null, which callers pass on to
     * showNormal or showError unchanged.
     */
    protected String getPolicyMessage() {
        String msg = null;
        switch (passwordPolicy) {
            case 0:
                msg = getString(R.string.txt_password_error_policy_1);
                break;
            case 1:
                msg = getString(R.string.txt_password_error_policy_1);
                break;
            case 2:
                msg = getString(R.string.txt_password_error_policy_2);
                break;
            case 3:
                msg = getString(R.string.txt_password_error_policy_3);
                break;
        }
        return msg;
    }

    @Override
    protected void initInterface(View view, Bundle savedInstanceState) {
        showNormal(getPolicyMessage());
    }

    public abstract void showError(String msg);

    public abstract void showNormal(String msg);

    /**
     * Saves pwd and item first so the later callbacks and error screens can use them. The check
     * runs against the current key in SharedUtils. A valid password goes to the server only if the
     * key has a non-empty interaction URL; otherwise the FingerPrintNotRegister screen opens. On
     * failure, code 27 shows the policy text instead of the SDK message.
     */
    protected void confirm(ProtectionItem item, String pwd) {
        this.password = pwd;
        this.item = item;

        PCKey currentKey = SharedUtils.getInstance().getCurrentKey();
        showNormal(getPolicyMessage());
        int check = verifyPassword(currentKey, pwd);
        if (check == 0) {
            // проверка только что созданного ключа с сервером
            if (currentKey.getInteractionExternalURL() != null && !currentKey.getInteractionExternalURL().isEmpty()) {
                registration(currentKey);
            } else {
                showError(currentKey, ErrorFragment.ErrorType.FingerPrintNotRegister);
            }
        } else {
            PCError error = new PCError(check);
            if (error.getType() == 7 ||
                    error.getType() == 12) {
                showError(error.getMessage());
            } else if (error.getType() == 27) {
                showError(getPolicyMessage());
            } else {
                showError(error.getMessage());
            }
        }
    }

    protected void registration(final PCKey key) {
        // Shows the loader, which is dismissed by whichever callback ends the chain. When neither
        // registration applies, both helpers return false and the key is stored at once. When one
        // applies, it returns true and the chain continues only in its callback.
        MainActivity.getActivity().showLoaderView(
                getString(R.string.txt_registration_key),
                getString(R.string.msg_online_checking)
        );

        if (!registrationFingerPrint(key))
            if (!registrationToken(key)) {
                successStore();
            }
    }

    private boolean registrationToken(final PCKey key) {
        // Token registration applies only when a device token is known; otherwise it returns false
        // and the caller moves on.
        if (MainActivity.getActivity().getSharedSystem().getCurrentDeviceToken() != null) {
            getPayControl().doRegisterDevice(key, new PushNotificationData(
                    MainActivity.getActivity().getSharedSystem().getCurrentPushServiceType(),
                    MainActivity.getActivity().getSharedSystem().getCurrentDeviceToken()), new PCISSimpleCallback() {
                @Override
                public void success() {
                    MainActivity.getActivity().dismissLoaderView();
                    successStore();
                }

                @Override
                public void error(PCISError error) {
                    MainActivity.getActivity().dismissLoaderView();
                    LogSystem.e(getLogTag(), "registrationToken::error::code = " + error.getHTTPCode());
                    // A 401 leads to the not-authorized screen; any other failure leads to
                    // ErrorRegisterToken.
                    if (error.getHTTPCode() == 401) {
                        showError(key, ErrorFragment.ErrorType.NotAuthFromRegistration);
                        return;
                    }
                    showError(key, ErrorFragment.ErrorType.ErrorRegisterToken);
                }
            });
            return true;
        }
        return false;
    }

    private boolean registrationFingerPrint(final PCKey key) {
        if (key.isWithFingerPrint()) {
            // On success it chains into token registration, and it stores directly only when no
            // token is known. Errors are mapped in order: 401, then type 8, then a generic
            // fingerprint failure.
            getPayControl().doRegisterFingerprint(key, getPayControl().getFingerPrint(8), new PCISSimpleCallback() {
                @Override
                public void success() {
                    if (!registrationToken(key)) {
                        MainActivity.getActivity().dismissLoaderView();
                        successStore();
                    }
                }

                @Override
                public void error(PCISError error) {
                    MainActivity.getActivity().dismissLoaderView();
                    if (error.getHTTPCode() == 401) {
                        showError(key, ErrorFragment.ErrorType.NotAuthFromRegistration);
                        return;
                    }
                    if (error.getType() == 8) {
                        showError(key, ErrorFragment.ErrorType.FingerPrintAlreadySet);
                        return;
                    }
                    showError(key, ErrorFragment.ErrorType.ErrorRegisterFingerPrint);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Pops this screen first so the error screen replaces it rather than stacking on top of it.
     * The saved password and protection item are handed to the error screen.
     */
    protected void showError(PCKey key, ErrorFragment.ErrorType err) {
        FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);
        FragmentSystem.openErrorFragment(key, err, SharedUtils.getInstance().getKeyName(), password, item,
                MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Right);
    }


    /**
     * Dismisses the loader here too, because registration can reach this method directly without
     * any callback having dismissed it.
     */
    private void successStore() {
        MainActivity.getActivity().dismissLoaderView();

        // Before storing, the first stored key whose user ID matches the current key's
        // (case-insensitive) is deleted. store() runs once the delete has ended, whatever its
        // outcome. If listing fails, the key is still stored.
        getPayControl().listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keyInfos) {

                String keyId = null;
                for (KeyInfo keyInfo : keyInfos) {
                    if (keyInfo.getUserId().equalsIgnoreCase(SharedUtils.getInstance().getCurrentKey().getUserId())) {
                        // сохраненный ключ
                        keyId = keyInfo.getKeyID();
                        break;
                    }
                }

                if (keyId != null) {
                    MainActivity.getActivity().getPayControl().deleteKey(keyId, new PCSimpleCallback() {
                        @Override
                        public void success() {
                            store();
                        }

                        @Override
                        public void error(PCError error) {
                            store();
                        }
                    });
                } else {
                    store();
                }
            }

            @Override
            public void error(PCError error) {
                store();
            }
        });
    }

    /**
     * Pops this screen before storing, so both outcomes replace it. A return value of 0 means the
     * key was stored: only then is the protection item recorded and the success screen opened. Any
     * other value opens the main screen without recording the item.
     */
    private void store() {
        LogSystem.e(getLogTag(), "=== store!!!");
        FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);
        if (SharedUtils.getInstance().getCurrentKey().store(SharedUtils.getInstance().getKeyName(),
                password) == 0) {
            getSharedSystem().addProtectionItem(item);
            // успешно сохранен ключ
            FragmentSystem.openSaveKeySuccessFragment(SharedUtils.getInstance().getCurrentKey(), MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Right);
        } else {
            // Что-то пошло не так
            FragmentSystem.openMainFragment(MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Right);
        }
    }

}
