/*
 * Shows a password prompt for one stored key and, once the password is accepted, continues the
 * flow chosen by the caller. initInterface reads the key and a status ordinal from the arguments,
 * fills in the key name and wires the input field and continue button. The keyboard Done action
 * and the button both pass the trimmed text to confirm. confirm loads the key from storage,
 * refuses blocked keys and submits the password asynchronously. On success the status picks the
 * next step: compute a confirmation code, compute a decline code, or restart protection setup. The
 * button's enabled state follows whether the field holds text, and each error path recomputes it.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.altatro.paycontrol.sdk.KeyInfo;
import com.altatro.paycontrol.sdk.PCKey;
import com.altatro.paycontrol.sdk.utils.PCCalculateConfirmationCodeCallback;
import com.altatro.paycontrol.sdk.utils.PCCalculateDeclineCodeCallback;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.FragmentState;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.SharedUtils;
import ru.zaltevio.mydss.utils.Utils;

public class EnterPwdFragment extends CheckFingerprintFragment {

    private EditText et_enter_pwd;

    /**
     * Chosen from the "sub_data" ordinal; it decides both what a successful password leads to and
     * where close navigates.
     */
    private ChooseKeyFragment.Status status;
    private AppCompatTextView btn_continue;
    /**
     * Key description passed as "data": its name is displayed and its ID is used to load the key
     * from storage in confirm.
     */
    private KeyInfo key;
    /**
     * Spacer view that is visible only in landscape; both initInterface and orientationChanged set
     * it.
     */
    private View space;

    @Override
    protected void initInterface(View v, Bundle savedInstanceState) {

        // Arguments must be present and hold both entries. A missing bundle or missing "data"
        // fails here or at the first use of key.
        key = (KeyInfo) getArguments().getSerializable("data");
        // The int is used as an ordinal index into Status values, so it must be in range. For
        // example, 0 selects the first declared constant, and an index equal to the number of
        // constants throws.
        status = ChooseKeyFragment.Status.values()[getArguments().getInt("sub_data")];

        space = findViewById(R.id.space, v);
        space.setVisibility(Utils.isLanscape(getResources()) ? View.VISIBLE : View.GONE);

        TextView txt_input_password_key_name = findViewById(R.id.txt_input_password_key_name, v, TextView.class);
        txt_input_password_key_name.setText(key.getKeyName());

        et_enter_pwd = findViewById(R.id.et_enter_pwd, v, EditText.class);

        // btn_continue is assigned further down, but this listener only runs on user input after
        // initInterface returns, so the field is set by then.
        et_enter_pwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only this editor action submits, and only while the button is enabled, so not
                // while a submission is pending. The text is trimmed the same way as in the button
                // path. Returning false leaves the editor's default handling of the action in place.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    if(btn_continue.isEnabled()){
                        confirm(et_enter_pwd.getText().toString().trim());
                    }
                }
                return false;
            }
        });

        et_enter_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text, even spaces only, enables the button. confirm trims the text, so
                // whitespace-only input reaches the empty-password snack instead of being
                // submitted.
                setEnableBtn(s.length() > 0);
            }
        });

        btn_continue = findViewById(R.id.btn_continue, v, AppCompatTextView.class);
        btn_continue.setOnClickListener(this);
        checkTypeKey(key.getKeyName());
        // The field starts empty, so the button starts disabled; the watcher enables it once text
        // is typed.
        setEnableBtn(false);

        et_enter_pwd.requestFocus();
        openKeyboard(et_enter_pwd);

        final ScrollView scrollview = findViewById(R.id.scrollview, v, ScrollView.class);
        // The toolbar shadow appears only after the content scrolls past 10 pixels. The guards
        // skip updates once the fragment is detached or inactive, because the activity toolbar is
        // touched here.
        scrollview.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (getView() != null && isAdded()) {
                    if (isActive()) {
                        int scrollY = scrollview.getScrollY();
                        getMainActivity().showToolbarShadow(scrollY > 10 ? View.VISIBLE : View.GONE);
                    }
                }

            }
        });
    }

    /**
     * Enabled state and background are updated together so the button's look matches whether it
     * can be pressed.
     */
    private void setEnableBtn(boolean enable){
        btn_continue.setEnabled(enable);
        setBackgroundForBtn(btn_continue);
    }

    @Override
    protected void hideUIForFingerPrint(){
        btn_continue.setVisibility(View.GONE);
        et_enter_pwd.setVisibility(View.GONE);
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_enter_pwd);
        setLogTag(EnterPwdFragment.class.getSimpleName());
    }

    @Override
    public void updateUI() {
        // Recomputes the button state from the current text, because it may have been disabled
        // during a pending submission. It then resets the toolbar to a titled-blank, close-icon,
        // shadowless state.
        super.updateUI();
        setEnableBtn(et_enter_pwd.length() > 0);
        getMainActivity().showToolbarShadow(View.INVISIBLE);
        getMainActivity().backBtn(true, R.drawable.ic_close);
        getMainActivity().visibilityToolbar(View.VISIBLE);
        getMainActivity().setTitle("");
        getMainActivity().backgroundColorToolbar(this);
    }

    @Override
    protected void pause(){
        super.pause();
    }

    @Override
    public boolean close(){
        // Pops this screen, then picks the destination by status. ChangePwd goes back to the Keys
        // screen with Reverse; every other status reopens the transaction screen animating Left.
        // Returning true marks the close as handled.
        FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);
        if(status != ChooseKeyFragment.Status.ChangePwd){
            FragmentSystem.openTransactionFragment(getMainActivity().getSupportFragmentManager(),
                    FragmentSystem.TypeOpenFragment.Open,
                    FragmentSystem.TypeAnimateFragment.Left);
        }else{
            FragmentSystem.openBackFragment(new FragmentState(FragmentSystem.FragmentEnum.Keys, FragmentSystem.TypeOpenFragment.Reverse));
        }

        return true;
    }

    @Override
    protected void click(View view){
        switch (view.getId()){
            case R.id.btn_continue:
                confirm(et_enter_pwd.getText().toString().trim());
                break;
        }
    }

    @Override
    protected void confirm(String pwd){
        hideKeyboard();
        // pwd is already trimmed by both callers, so blank input ends here without touching the
        // key store.
        if(pwd.isEmpty()){
            getMainActivity().showSnack(R.string.error_input_password_empty);
        } else{
            // Loads the key from storage on every attempt instead of caching it. A null result
            // means no stored key matches the ID.
            final PCKey pckey = MainActivity.getActivity().getPayControl().importFromStorage(key.getKeyID());
            if(pckey != null){
                // A blocked key never gets a submission; the user only sees the blocked message.
                if(getSharedSystem().isKeyBlocked(pckey)){
                    getMainActivity().showSnack(R.string.error_input_password_submission_blocked);
                }else{
                    // Called with false before the asynchronous submission starts. Every error
                    // callback below recomputes the state from the field's text.
                    enableButtons(false, btn_continue);
                    pckey.submitPassword(pwd, new PCSimpleCallback() {
                        @Override
                        public void success() {
                            // Only these three statuses are handled. Any other value leaves the
                            // button in whatever state the preceding call set.
                            switch (status){
                                case Confirm:

                                    // Uses the transaction currently held by the shared singleton
                                    // and passes 6 along with it. Both code strings go on to the
                                    // code screen.
                                    MainActivity.getActivity().getPayControl().calculateConfirmationCode(pckey,
                                            SharedUtils.getInstance().getCurrentTransaction(), 6, new PCCalculateConfirmationCodeCallback() {
                                                @Override
                                                public void success(String confirmationCode, String fullConfirmationCode) {
                                                    // The code screen receives both code forms, the
                                                    // unlocked key and the status, and opens animating
                                                    // Right.
                                                    FragmentSystem.openCodeFragment(confirmationCode,
                                                            fullConfirmationCode,
                                                            -1L,
                                                            pckey,
                                                            status,
                                                            getMainActivity().getSupportFragmentManager(),
                                                            FragmentSystem.TypeOpenFragment.Open,
                                                            FragmentSystem.TypeAnimateFragment.Right);
                                                }

                                                @Override
                                                public void error(PCError pcError) {
                                                    // Code calculation failed, so the button is
                                                    // re-enabled if text remains and the library message
                                                    // is shown.
                                                    setEnableBtn(et_enter_pwd.length() > 0);
                                                    MainActivity.getActivity().showSnack(pcError.getMessage());
                                                }
                                            });

                                    break;
                                case Decline:
                                    // Mirrors the Confirm branch, but computes a decline code for
                                    // the same current transaction.
                                    MainActivity.getActivity().getPayControl().calculateDeclineCode(pckey,
                                            SharedUtils.getInstance().getCurrentTransaction(), 6, new PCCalculateDeclineCodeCallback() {
                                                @Override
                                                public void success(String declineCode, String fullDeclineCode) {
                                                    FragmentSystem.openCodeFragment(declineCode,
                                                            fullDeclineCode,
                                                            -1L,
                                                            pckey,
                                                            status,
                                                            getMainActivity().getSupportFragmentManager(),
                                                            FragmentSystem.TypeOpenFragment.Open,
                                                            FragmentSystem.TypeAnimateFragment.Right);
                                                }

                                                @Override
                                                public void error(PCError pcError) {
                                                    setEnableBtn(et_enter_pwd.length() > 0);
                                                    MainActivity.getActivity().showSnack(pcError.getMessage());
                                                }
                                            });
                                    break;
                                case ChangePwd:

                                    // This screen is popped before the protection chooser opens
                                    // with the same key. The chooser opens with Show rather than
                                    // Open.
                                    setEnableBtn(et_enter_pwd.length() > 0);
                                    FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);
                                    FragmentSystem.openAddKeyChooseProtectionFragment(key,
                                            getMainActivity().getSupportFragmentManager(),
                                            FragmentSystem.TypeOpenFragment.Show,
                                            FragmentSystem.TypeAnimateFragment.Right);

                                    break;
                            }
                        }

                        @Override
                        public void error(PCError pcError) {
                            setEnableBtn(et_enter_pwd.length() > 0);
                            // Error type 26 gets its own checksum error screen. Any other type is
                            // passed, together with the key, to checkError.
                            int type = pcError.getType();

                            if (type == 26){
                                getMainActivity().showChecksumError();
                            } else {
                                checkError(pckey);
                            }
                        }
                    });
                }

            } else{
                // No stored key matched the ID, so the snack shows the message of a PCError built
                // with code 10.
                MainActivity.getActivity().showSnack(new PCError(10).getMessage());
            }
        }
    }

    @Override
    public void orientationChanged() {

        View view = findViewById(R.id.scrollview , getView());
        view.setPadding((int)getResources().getDimension(R.dimen.margin_input_layouts_side),0, (int) getResources().getDimension(R.dimen.margin_input_layouts_side), 0);

        view = findViewById(R.id.layout_enter_pwd_content, getView());
        view.setPadding((int)getResources().getDimension(R.dimen.padding_add_key_layout_side),
                (int) getResources().getDimension(R.dimen.margin_input_layouts_top),
                (int)getResources().getDimension(R.dimen.padding_add_key_layout_side),
                0);

        TextView txtTip = findTextViewById(R.id.txt_enter_pwd_title, getView());
        txtTip.setTextAppearance(getContext(), R.style.StyleTxtChooseKey);
        txtTip.setText(R.string.txt_input_password);

        int topMargin = (int)getResources().getDimension(R.dimen.margin_enter_key_layout_top);
        setMargin(txtTip, 0,topMargin, 0, (int) getResources().getDimension(R.dimen.margin_choose_key_bottom));

        ImageView img = findImageViewById(R.id.img_enter_pwd_key, getView());
        img.setImageResource(R.drawable.ic_key_red_small);
        setMargin(img, 0,(int) getResources().getDimension(R.dimen.margin_enter_key_key_top), 0 , 0);


        TextView txtKeyName = findTextViewById(R.id.txt_input_password_key_name, getView());
        txtKeyName.setTextAppearance(getContext(), R.style.StyleTxtChooseKeyName);
        setMargin(txtKeyName, 0,(int)getResources().getDimension(R.dimen.margin_enter_key_et_top), 0 , 0);

        edittextOrientationChange(et_enter_pwd,(int)getResources().getDimension(R.dimen.margin_enter_key_et_top));
        btnOrientationChange(btn_continue, R.style.StyleBlueBtn, true);

        // Uses the same landscape test as initInterface so the spacer matches the new orientation.
        space.setVisibility(Utils.isLanscape(getResources()) ? View.VISIBLE : View.GONE);

        // Runs last so the restyled button again reflects whether the field holds text.
        setEnableBtn(et_enter_pwd.length() > 0);
    }

}
