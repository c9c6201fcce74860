/*
 * Shows a full-screen error page for failures in key registration, device fingerprint
 * registration, push token registration, password or fingerprint checks, and transaction confirm
 * or decline codes, then routes the user onward. initInterface reads the key, an ErrorType
 * ordinal, the key name, the password and a protection item from the arguments, binds the views
 * and calls showError. showError sets the texts and visibility for the current type. The done
 * button calls close(true) and back calls close(false); close stores the key, retries push
 * registration, switches to another ErrorType and redraws, or leaves through showNeedScreen.
 * errorType is shared state that close and the registrationToken callbacks rewrite.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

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
import ru.zaltevio.mydss.utils.SharedUtils;

public class ErrorFragment extends CPFragment {

    private TextView txt_error_title, txt_error_description, txt_error_fingerprint, txt_error_footer, txt_error_center;
    private AppCompatTextView btn_error_done;
    private ImageView img_error, img_error_footer;
    /**
     * Starts as the ordinal passed in the arguments and is later rewritten by close and by the
     * registrationToken callbacks; both showError and close branch on it, so it must be set before
     * either runs.
     */
    private ErrorType errorType;
    /**
     * key is used only for push registration; keyName and password go to store(), and
     * protectionItem is added only after store() reports 0.
     */
    private PCKey key;
    private String keyName, password;
    private ProtectionItem protectionItem;

    /**
     * Callers pass the ordinal as the int "sub_data", so reordering or inserting constants changes
     * which screen a given int opens.
     */
    public enum ErrorType {
        FingerPrintNotRegister, FingerPrintAlreadySet, NotAuthFromRegistration, ErrorRegisterFingerPrint,
        ErrorRegisterToken, ErrorPwdNewFingerprint, ErrorPwdNoFingerprint,
        ConfirmCodeError, DeclineCodeError, ErrorKeyNotRegister
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_error);
        setLogTag(ErrorFragment.class.getSimpleName());
    }

    @Override
    public void updateUI() {
        // close disables the button, so a redraw must enable it again or the screen stays
        // unresponsive.
        enableButtons(true, btn_error_done);
        getMainActivity().showToolbarShadow(View.INVISIBLE);
        getMainActivity().setTitle("");
        getMainActivity().backBtn(true, R.drawable.ic_close);
    }

    /**
     * Back goes through close(false), which takes the non-button branch of each case; returning
     * true reports back as handled.
     */
    @Override
    public boolean close() {
        close(false);
        return true;
    }

    public void showError() {
        // Enabled again because close disables the button before some branches switch errorType
        // and call showError on the same views, for example ErrorRegisterFingerPrint becoming
        // FingerPrintNotRegister.
        enableButtons(true, btn_error_done);
        // Every optional view is hidden first so each case makes visible only its own views;
        // without this, a redraw for a new type would keep views from the previous one.
        img_error.setVisibility(View.GONE);
        img_error_footer.setVisibility(View.GONE);
        txt_error_footer.setVisibility(View.GONE);
        txt_error_fingerprint.setVisibility(View.GONE);
        txt_error_center.setVisibility(View.GONE);
        // msg stays empty for ErrorKeyNotRegister, ConfirmCodeError and DeclineCodeError, so their
        // description text is blank.
        String msg = "";
        switch (errorType) {
            case ErrorRegisterToken:
                txt_error_title.setText(R.string.txt_error_registration);
                msg = getString(R.string.msg_error_push_registration);
                btn_error_done.setText(R.string.btn_done);
                txt_error_footer.setText(R.string.msg_no_connection);
                img_error.setVisibility(View.VISIBLE);
                img_error_footer.setVisibility(View.VISIBLE);
                txt_error_footer.setVisibility(View.VISIBLE);
                break;
            case FingerPrintNotRegister:
                txt_error_title.setText(R.string.txt_fingerprint);
                // The fingerprint text comes from the SDK and is shown so the user can register
                // the device by hand.
                txt_error_fingerprint.setText(getPayControl().getFingerPrint(8));
                msg = getString(R.string.msg_device_not_register);
                btn_error_done.setText(R.string.btn_done);
                txt_error_footer.setText(R.string.msg_register_matters);
                txt_error_fingerprint.setVisibility(View.VISIBLE);
                txt_error_footer.setVisibility(View.VISIBLE);
                break;
            case ErrorRegisterFingerPrint:
                txt_error_title.setText(R.string.txt_error_registration);
                msg = getString(R.string.msg_error_device_online_registration);
                btn_error_done.setText(R.string.btn_registration_manual);
                txt_error_footer.setText(R.string.msg_error_server_or_internet_connection);
                img_error.setVisibility(View.VISIBLE);
                img_error_footer.setVisibility(View.VISIBLE);
                txt_error_footer.setVisibility(View.VISIBLE);
                break;
            case NotAuthFromRegistration:
                txt_error_title.setText(R.string.txt_error_registration);
                msg = getString(R.string.msg_erorr_key_invalid);
                btn_error_done.setText(R.string.btn_next);
                txt_error_footer.setText(R.string.msg_mail_organization);
                img_error.setVisibility(View.VISIBLE);
                img_error_footer.setVisibility(View.VISIBLE);
                txt_error_footer.setVisibility(View.VISIBLE);
                break;
            case FingerPrintAlreadySet:
                txt_error_title.setText(R.string.txt_error_registration);
                msg = getString(R.string.msg_error_device_register_yet);
                btn_error_done.setText(R.string.btn_next);
                img_error.setVisibility(View.VISIBLE);
                break;
            case ErrorKeyNotRegister:
                txt_error_title.setText(R.string.error_no_keys_registered_on_device);
                btn_error_done.setText(R.string.btn_next);
                img_error.setVisibility(View.VISIBLE);
                break;
            case ErrorPwdNoFingerprint:
            // Both password errors share one screen; close also treats them alike by returning to
            // the main screen.
            case ErrorPwdNewFingerprint:
                txt_error_title.setText(R.string.error_title_fingerprint_error);
                msg = getString(R.string.error_description_fingerprint_error);
                btn_error_done.setText(R.string.btn_done);
                img_error.setVisibility(View.VISIBLE);
                break;
            case ConfirmCodeError:
                // The code-error cases hide the title and description and show their message in
                // the centered text view instead.
                txt_error_description.setVisibility(View.GONE);
                txt_error_title.setVisibility(View.GONE);
                txt_error_center.setText(R.string.msg_error_confirmation);
                txt_error_center.setVisibility(View.VISIBLE);
                btn_error_done.setText(R.string.btn_complete);
                txt_error_footer.setText(R.string.msg_error_confirm_code_incorrect);
                img_error.setVisibility(View.VISIBLE);
                img_error_footer.setVisibility(View.VISIBLE);
                txt_error_footer.setVisibility(View.VISIBLE);
                break;
            case DeclineCodeError:
                txt_error_description.setVisibility(View.GONE);
                txt_error_title.setVisibility(View.GONE);
                txt_error_center.setVisibility(View.VISIBLE);
                txt_error_center.setText(R.string.msg_error_decline);
                btn_error_done.setText(R.string.btn_complete);
                txt_error_footer.setText(R.string.msg_error_decline_code_incorrect);
                img_error.setVisibility(View.VISIBLE);
                img_error_footer.setVisibility(View.VISIBLE);
                txt_error_footer.setVisibility(View.VISIBLE);
                break;
        }
        // Set after the switch so every case writes the description, including an empty one when
        // msg was never assigned.
        txt_error_description.setText(msg);
    }

    /**
     * btn is true for the done button and false for back; the same type can lead to different
     * screens depending on it.
     */
    public void close(boolean btn) {
        // Disabled first so a second tap cannot start another store or registration while
        // asynchronous callbacks are still pending.
        enableButtons(false, btn_error_done);
        switch (errorType) {
            case FingerPrintNotRegister:
                if (btn) {
                    // successStore() stores the key and adds its protection item through store().
                    successStore();
                } else {
                    showNeedScreen();
                }
                break;
            case ErrorRegisterFingerPrint:
                if (btn) {
                    // Falls back to the manual registration screen; its done button later stores
                    // the key through the FingerPrintNotRegister branch.
                    errorType = ErrorType.FingerPrintNotRegister;
                    showError();
                } else {
                    showNeedScreen();
                }
                break;
            case ErrorRegisterToken:
                if (btn) {
                    successStore();
                } else {
                    showNeedScreen();
                }
                break;
            case FingerPrintAlreadySet:
                if (btn) {
                    // The dialog is shown before registration starts. registrationToken returns
                    // false when no device token exists, and then the dialog is closed here and
                    // the key is stored directly; otherwise its callbacks close the dialog.
                    MainActivity.getActivity().showDialog(getString(R.string.txt_registration_key));
                    if (!registrationToken(key)) {
                        MainActivity.getActivity().dismissDialog();
                        successStore();
                    }
                } else {
                    showNeedScreen();
                }
                break;
            case NotAuthFromRegistration:
                // Both the button and back lead to the same exit, since this screen offers no
                // retry.
                showNeedScreen();
                break;
            case ErrorKeyNotRegister:
            case ErrorPwdNoFingerprint:
            case ErrorPwdNewFingerprint:
            case DeclineCodeError:
            case ConfirmCodeError:
                // These types return to the main screen whether the button or back was used.
                FragmentSystem.openMainFragment(MainActivity.getActivity().getSupportFragmentManager()
                        , FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Left);
                break;
        }
    }

    /**
     * Removes the theme, restores the current key's name without its "_temp" suffix, then opens
     * the main screen when the SDK holds no keys, or the keys screen unless it is already active.
     */
    private void showNeedScreen() {
        getThemeHelper().removeTheme();
        // The rename runs in a callback, so the navigation below does not wait for it to finish.
        updateTempKey();
        if (getPayControl().isEmpty()) {
            FragmentSystem.openMainFragment(MainActivity.getActivity().getSupportFragmentManager()
                    , FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Left);
        } else if (!FragmentSystem.isFragmentActive(FragmentSystem.getKeysFragment())) {
            FragmentSystem.openKeysFragment(MainActivity.getActivity().getSupportFragmentManager()
                    , FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.NoAnimation);
        }
    }

    // Restores the original name of the current user's key stored with the "_temp" suffix
    private void updateTempKey() {
        // On a listing error nothing happens, and the key keeps its "_temp" name.
        getPayControl().listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keyInfos) {
                LogSystem.e(getLogTag(), "successStore:: userId = " +  SharedUtils.getInstance().getCurrentKey().getUserId());
                for (KeyInfo keyInfo : keyInfos) {
                    // User ids are compared ignoring case; the key name must end in "_temp".
                    if(keyInfo.getUserId().equalsIgnoreCase(SharedUtils.getInstance().getCurrentKey().getUserId()) && keyInfo.getKeyName().endsWith("_temp")) {
                        // Only the suffix goes. For example, "a_temp_b_temp" becomes "a_temp_b".
                        getPayControl().importFromStorage(keyInfo.getKeyID())
                                .rename(keyInfo.getKeyName().substring(0, keyInfo.getKeyName().length() - "_temp".length()));
                        // The loop stops at the first match, so at most one key is renamed.
                        break;
                    }
                }
            }

            @Override
            public void error(PCError pcError) {

            }
        });
    }

    @Override
    protected void pause() {

    }

    @Override
    protected void click(View v) {
        // The done button is the only view this fragment registers for clicks.
        if (v.getId() == R.id.btn_error_done) {
            close(true);
        }
    }

    @Override
    protected void initInterface(View mainView, Bundle bundle) {
        // An int outside the enum range makes values()[...] throw, so callers must pass a valid
        // ErrorType ordinal.
        key = (PCKey) getArguments().getSerializable("data");
        errorType = ErrorType.values()[getArguments().getInt("sub_data")];
        keyName = getArguments().getString("sub_data_2");
        password = getArguments().getString("sub_data_3");
        protectionItem = (ProtectionItem) getArguments().getSerializable("sub_data_4");
        LogSystem.e(getLogTag(), "errorType = " + errorType);
        txt_error_title = findViewById(R.id.txt_error_title, mainView, TextView.class);
        txt_error_description = findViewById(R.id.txt_error_description, mainView, TextView.class);
        txt_error_fingerprint = findViewById(R.id.txt_error_fingerprint, mainView, TextView.class);
        txt_error_footer = findViewById(R.id.txt_error_footer, mainView, TextView.class);
        btn_error_done = findViewById(R.id.btn_error_done, mainView, AppCompatTextView.class);
        txt_error_center = findViewById(R.id.txt_error_center, mainView, TextView.class);
        img_error = findViewById(R.id.img_error, mainView, ImageView.class);
        img_error_footer = findViewById(R.id.img_error_footer, mainView, ImageView.class);
        // Lets a long description scroll inside its own view.
        txt_error_description.setMovementMethod(ScrollingMovementMethod.getInstance());
        btn_error_done.setOnClickListener(this);
        // Runs last because showError touches every bound view.
        showError();
    }

    /**
     * Returns true when a device token is saved and asynchronous registration has started, and
     * false with no SDK call otherwise. On success the dialog closes and the key is stored. On an
     * HTTP 401 the screen switches to NotAuthFromRegistration; any other code, for example 500,
     * switches to ErrorRegisterToken, whose done button then stores the key anyway.
     */
    private boolean registrationToken(final PCKey key) {
        if(MainActivity.getActivity().getSharedSystem().getCurrentDeviceToken() != null) {
            getPayControl().doRegisterDevice(key, new PushNotificationData(MainActivity.getActivity().getSharedSystem().getCurrentPushServiceType()
                    , MainActivity.getActivity().getSharedSystem().getCurrentDeviceToken()), new PCISSimpleCallback() {
                @Override
                public void success() {
                    MainActivity.getActivity().dismissDialog();
                    successStore();
                }

                @Override
                public void error(PCISError pcisError) {
                    MainActivity.getActivity().dismissDialog();
                    if (pcisError.getHTTPCode() == 401) {
                        errorType = ErrorType.NotAuthFromRegistration;
                        showError();
                    } else {
                        errorType = ErrorType.ErrorRegisterToken;
                        showError();
                    }
                }
            });
            return true;
        }
        return false;
    }

    private void successStore() {
        // The loader view is dismissed before the key list is read, since the rest of the flow
        // runs in callbacks.
        MainActivity.getActivity().dismissLoaderView();
        getPayControl().listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keysInfo) {
                LogSystem.e(getLogTag(), "successStore:: userId = " +  SharedUtils.getInstance().getCurrentKey().getUserId());
                // An already stored key of the same user is removed before the current key is stored
                String keyId = null;
                // The first key whose user id matches the current key's, ignoring case, is chosen,
                // so at most one old key is deleted.
                for (KeyInfo keyInfo : keysInfo) {
                    if(keyInfo.getUserId().equalsIgnoreCase(SharedUtils.getInstance().getCurrentKey().getUserId())) {
                        keyId = keyInfo.getKeyID();
                        break;
                    }
                }
                if (keyId != null) {
                    LogSystem.e(getLogTag(), "successStore:: deleteKey:: keyId = " + keyId);
                    // Deletion is asynchronous, so store() runs once it has ended. Its outcome is
                    // ignored.
                    MainActivity.getActivity().getPayControl().deleteKey(keyId, new PCSimpleCallback() {
                        @Override
                        public void success() {
                            store();
                        }

                        @Override
                        public void error(PCError pcError) {
                            store();
                        }
                    });
                } else
                    store();
            }

            @Override
            public void error(PCError pcError) {
                // If listing fails, the key is still stored without removing any old one.
                LogSystem.e(getLogTag(), "successStore:: error");
                store();
            }
        });
    }

    /**
     * Pops this fragment and stores SharedUtils' current key, not the key field, under keyName and
     * password. A result of 0 counts as success: the protection item is saved and the success
     * screen opens. Any other result returns to the main screen, and no protection item is added.
     */
    private void store() {
        FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);
        if (SharedUtils.getInstance().getCurrentKey().store(keyName, password) == 0) {
            getSharedSystem().addProtectionItem(protectionItem);
            FragmentSystem.openSaveKeySuccessFragment(SharedUtils.getInstance().getCurrentKey()
                    , MainActivity.getActivity().getSupportFragmentManager()
                    , FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Right);
        } else
            FragmentSystem.openMainFragment(MainActivity.getActivity().getSupportFragmentManager()
                    , FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Right);
    }

    @Override
    public void orientationChanged() {
        // Sizes are read from resources on each orientation change so that values specific to the
        // layout orientation apply; the float dimensions are truncated to whole pixels by the int
        // cast.
        int sidePaddings = (int) getResources().getDimension(R.dimen.padding_error_layout_side);
        findViewById(R.id.layout_error_main, getView())
                .setPadding(sidePaddings, 0, sidePaddings, 0);
        int topMarginMedium = (int) getResources().getDimension(R.dimen.margin_add_key_img_top);
        findViewById(R.id.layout_error_content, getView())
                .setPadding(0, topMarginMedium, 0, 0);

        // Text styles, button style and images are applied again here rather than only in the
        // layout, so they follow the current configuration.
        txt_error_center.setTextAppearance(getContext(), R.style.StyleTxtViewTitle);
        txt_error_title.setTextAppearance(getContext(), R.style.StyleTxtViewTitle);
        txt_error_fingerprint.setTextAppearance(getContext(), R.style.StyleTxtFingerprint);
        txt_error_description.setTextAppearance(getContext(), R.style.StyleTxtErrorDescription);
        txt_error_footer.setTextAppearance(getContext(), R.style.StyleTxtErrorFooter);
        btnOrientationChange(btn_error_done, R.style.StyleBlueBtn, true);
        img_error.setImageResource(R.drawable.img_key_error);
        img_error_footer.setImageResource(R.drawable.ic_info_red);

        // Only top margins are set, except the fingerprint text, which also gets a bottom margin.
        setMargin(txt_error_title, 0, (int) getResources().getDimension(R.dimen.margin_error_title_top), 0, 0);
        setMargin(txt_error_fingerprint, 0, (int) getResources().getDimension(R.dimen.margin_error_fingerprint_top)
                , 0, (int) getResources().getDimension(R.dimen.margin_error_fingerprint_bottom));
        setMargin(txt_error_description, 0, (int) getResources().getDimension(R.dimen.margin_error_description_top), 0, 0);
        int margin = (int) getResources().getDimension(R.dimen.default_margin_16);
        setMargin(txt_error_footer, 0, margin, 0, 0);
    }
}
