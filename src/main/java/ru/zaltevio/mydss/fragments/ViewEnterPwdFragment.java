/*
 * Asks for a key's password and then either returns to the confirm-transactions flow or computes a
 * confirmation or decline code for the transaction. initInterface reads the key, an optional
 * transaction and a confirm/decline flag, and wires the Done key, a text watcher and the continue
 * button. The Done key and the button can reach confirm only while the button is enabled. confirm
 * rejects an empty password and a blocked key before calling submitPassword. On success the
 * invalid-submission record is cleared; with a transaction, the code is computed on a new thread
 * and the result is passed back on the UI thread.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.altatro.paycontrol.sdk.PCKey;
import com.altatro.paycontrol.sdk.Transaction;
import com.altatro.paycontrol.sdk.utils.PCCalculateConfirmationCodeCallback;
import com.altatro.paycontrol.sdk.utils.PCCalculateDeclineCodeCallback;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.Utils;

/**
 * Fragment for enter a password from a key
 */

public class ViewEnterPwdFragment extends CheckFingerprintFragment {

    /**
     * space is shown only in landscape; initInterface and orientationChanged both set it.
     */
    private View space, layout_continue;
    private EditText et_enter_pwd;
    private AppCompatTextView btn_continue;

    /**
     * Chooses confirmTransaction or declineTransaction after the password is accepted.
     */
    private boolean isConfirm;

    /**
     * May be null, in which case a correct password only returns to the confirm flow without
     * computing a code.
     */
    private Transaction transaction;
    private PCKey key;

    @Override
    protected void initInterface(View view, Bundle savedInstanceState) {
        key = (PCKey) getArguments().getSerializable("data");
        transaction = (Transaction) getArguments().getSerializable("sub_data");
        isConfirm = getArguments().getBoolean("sub_data_2");

        space = findViewById(R.id.space, view);
        space.setVisibility(Utils.isLanscape(getResources()) ? View.VISIBLE : View.GONE);

        TextView txt_input_password_key_name = findViewById(R.id.txt_input_password_key_name, view, TextView.class);
            txt_input_password_key_name.setText(key.getKeyName());

        et_enter_pwd = findViewById(R.id.et_enter_pwd, view, EditText.class);
            et_enter_pwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The editor action acts only while the button is enabled, so not while a
                    // submission is pending. Returning false keeps the IME's default Done handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE && btn_continue.isEnabled())
                        confirm(et_enter_pwd.getText().toString());

                    return false;
                }
            });
            // Keeps the button enabled exactly while the field holds at least one character.
            et_enter_pwd.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void afterTextChanged(Editable editable) {
                    setEnableBtn(editable.length() > 0);
                }
            });

        layout_continue = findViewById(R.id.layout_continue, view);
        btn_continue = findViewById(R.id.btn_continue, view, AppCompatTextView.class);
            btn_continue.setOnClickListener(this);

        checkTypeKey(key.getKeyName());

        // The field starts empty, so the button starts disabled until the watcher sees the first
        // character.
        setEnableBtn(false);

        et_enter_pwd.requestFocus();
        openKeyboard(et_enter_pwd);
    }

    /**
     * The background is restyled after every toggle so that the button's look matches its enabled
     * state.
     */
    private void setEnableBtn(boolean enable){
        btn_continue.setEnabled(enable);
        setBackgroundForBtn(btn_continue);
    }

    /**
     * A loading dialog appears only when the transaction carries binary data. The calculation runs
     * on a new thread to keep it off the UI thread. Both callbacks switch back with runOnUiThread
     * before touching fragments or views; on error the dialog is dismissed and the SDK message is
     * shown in a snackbar.
     */
    private void confirmTransaction(){
        if (transaction.getBinaryData() != null && !transaction.getBinaryData().isEmpty())
            MainActivity.getActivity().showDialog(getString(R.string.msg_loader_confirm_for_pdf));

        new Thread(new Runnable() {
            @Override
            public void run() {
                MainActivity.getActivity().getPayControl()
                        .calculateConfirmationCode(key, transaction, 6, new PCCalculateConfirmationCodeCallback() {
                            @Override
                            public void success(final String confirmationCode, final String fullConfirmationCode) {
                                MainActivity.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The short and full codes go to the confirm fragment,
                                        // which carries on with the confirmation.
                                        FragmentSystem.getConfirmTransactionsFragment()
                                                .doConfirm(transaction, key, confirmationCode, fullConfirmationCode);
                                    }
                                });
                            }

                            @Override
                            public void error(final PCError pcError) {
                                MainActivity.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity.getActivity().dismissDialog();
                                        MainActivity.getActivity().showSnack(pcError.getMessage());
                                    }
                                });
                            }
                        });
            }
        }).start();
    }

    /**
     * Mirrors confirmTransaction but calculates a decline code and passes it to doDecline.
     */
    private void declineTransaction(){
        if (transaction.getBinaryData() != null && !transaction.getBinaryData().isEmpty())
            MainActivity.getActivity().showDialog(getString(R.string.msg_loader_decline_for_pdf));

        new Thread(new Runnable() {
            @Override
            public void run() {
                MainActivity.getActivity().getPayControl()
                        .calculateDeclineCode(key, transaction, 6, new PCCalculateDeclineCodeCallback() {
                            @Override
                            public void success(final String declineCode, final String fullDeclineCode) {
                                MainActivity.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FragmentSystem.getConfirmTransactionsFragment()
                                                .doDecline(transaction, key, declineCode, fullDeclineCode);
                                    }
                                });
                            }

                            @Override
                            public void error(final PCError pcError) {
                                MainActivity.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity.getActivity().dismissDialog();
                                        MainActivity.getActivity().showSnack(pcError.getMessage());
                                    }
                                });
                            }
                        });
            }
        }).start();
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_view_enter_pwd);
        setLogTag(ViewEnterPwdFragment.class.getSimpleName());
    }

    @Override
    protected void hideUIForFingerPrint() {
        // Hides password entry and continue, leaving the key name visible.
        et_enter_pwd.setVisibility(View.GONE);
        layout_continue.setVisibility(View.GONE);
    }

    @Override
    protected void confirm(String pwd) {
        // The keyboard is hidden before any snackbar appears so that it does not cover the
        // message.
        hideKeyboard();

        // The checks run in order (empty password, then a blocked key), so a blocked key never
        // reaches submitPassword.
        if (pwd.isEmpty()) {
            getMainActivity().showSnack(R.string.error_input_password_empty);
        } else if (getSharedSystem().isKeyBlocked(key)) {
            getMainActivity().showSnack(R.string.error_input_password_submission_blocked);
        } else {
            // The button stays disabled while the submission is pending; each callback decides
            // what happens next.
            enableButtons(false, btn_continue);

            key.submitPassword(pwd, new PCSimpleCallback() {
                @Override
                public void error(PCError pcError) {
                    // Re-enabled only if text is still present, matching the text watcher's rule.
                    setEnableBtn(et_enter_pwd.length() > 0);

                    // error type 26 means the key's checksum is broken
                    if (pcError.getType() == 26) {
                        getMainActivity().showChecksumError();
                    } else {
                        checkError(key);
                    }
                }

                @Override
                public void success() {
                    // A correct password resets the stored count of failed attempts for this key
                    // name.
                    getSharedSystem().clearInvalidPasswordSubmissions(key.getKeyName());

                    // With no transaction this screen pops itself and the confirm fragment
                    // re-checks what to handle next.
                    if (transaction == null) {
                        FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);
                        FragmentSystem.getConfirmTransactionsFragment().checkHandle();
                    } else {
                        if (isConfirm) confirmTransaction();
                        else declineTransaction();
                    }
                }
            });
        }


    }

    @Override
    public void updateUI() {
        super.updateUI();

        getMainActivity().showToolbarShadow(View.VISIBLE);
        getMainActivity().visibilityToolbar(View.VISIBLE);
    }

    @Override
    protected void pause() {
        super.pause();
    }

    @Override
    public boolean close() {
        return FragmentSystem.getConfirmTransactionsFragment().close();
    }

    @Override
    protected void click(View v) {
        // Reads the field at click time, so the password is never held in a field of this class.
        if (v.getId() == R.id.btn_continue) confirm(et_enter_pwd.getText().toString());
    }

    @Override
    public void orientationChanged() {
        // Reapplies the orientation-dependent paddings, styles and margins from resources to every
        // part of the screen.
        findViewById(R.id.scrollview, getView()).setPadding((int) getResources().getDimension(R.dimen.margin_input_layouts_side), 0,
                (int) getResources().getDimension(R.dimen.margin_input_layouts_side), 0);

        findViewById(R.id.layout_enter_pwd_content, getView())
                .setPadding((int) getResources().getDimension(R.dimen.padding_add_key_layout_side),
                        (int) getResources().getDimension(R.dimen.margin_input_layouts_top),
                        (int) getResources().getDimension(R.dimen.padding_add_key_layout_side), 0);

        TextView txt_enter_pwd_title = findTextViewById(R.id.txt_enter_pwd_title, getView());
            txt_enter_pwd_title.setTextAppearance(getContext(), R.style.StyleTxtChooseKey);
            // The title text is set again after the appearance change, together with its margins.
            txt_enter_pwd_title.setText(R.string.txt_input_password);
            setMargin(txt_enter_pwd_title, 0, (int) getResources().getDimension(R.dimen.margin_enter_key_layout_top), 0,
                    (int) getResources().getDimension(R.dimen.margin_choose_key_bottom));

        ImageView img_enter_pwd_key = findImageViewById(R.id.img_enter_pwd_key, getView());
            img_enter_pwd_key.setImageResource(R.drawable.ic_key_red_small);
            setMargin(img_enter_pwd_key, 0, (int) getResources().getDimension(R.dimen.margin_enter_key_key_top), 0, 0);

        TextView txt_input_password_key_name = findTextViewById(R.id.txt_input_password_key_name, getView());
            txt_input_password_key_name.setTextAppearance(getContext(), R.style.StyleTxtChooseKeyName);
            setMargin(txt_input_password_key_name, 0, (int) getResources().getDimension(R.dimen.margin_enter_key_et_top), 0, 0);

        edittextOrientationChange(et_enter_pwd, (int) getResources().getDimension(R.dimen.margin_enter_key_et_top));

        btnOrientationChange(btn_continue, R.style.StyleBlueBtn, true);

        // Recomputes the landscape spacer for the new orientation.
        space.setVisibility(Utils.isLanscape(getResources()) ? View.VISIBLE : View.GONE);

        // Runs last so that the restyled button's enabled state and background again match whether
        // the field has text.
        setEnableBtn(et_enter_pwd.length() > 0);
    }
}
