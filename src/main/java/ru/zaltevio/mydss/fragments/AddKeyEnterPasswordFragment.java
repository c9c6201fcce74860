/*
 * Collects a new password twice and either stores a new key through the base class or changes the
 * password of an already stored key. The key comes from the "data" argument. When that argument is
 * null, the screen treats the key as new and reads the policy and name of the current key from
 * SharedUtils. One text watcher on both fields re-checks the continue button after every edit, and
 * each re-check also replaces any error line with the neutral policy hint. A successful update
 * records a LockClosed protection item and returns to the keys list, while back returns to the
 * protection choice screen with the same key.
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
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.fingerprint.ProtectionItem;
import ru.zaltevio.mydss.utils.FragmentState;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.MyEnums;
import ru.zaltevio.mydss.utils.SharedUtils;
import ru.zaltevio.mydss.utils.Utils;

public class AddKeyEnterPasswordFragment extends AddKeyFragment {
    private AppCompatTextView btn_continue;
    private EditText et_enter_repeat_pwd, et_enter_pwd;
    private TextView txt_error_pwd;
    private KeyInfo key;


    /**
     * A request to enable becomes a disable while either field is empty, and a request to disable
     * always holds; for example "abc" and "" leave the button off. Any call also redraws the
     * button and overwrites a shown red error with the policy hint.
     */
    private void setEnableBtn(boolean enable) {
        if (enable) {
            enable = !(et_enter_pwd.getText().length() == 0 || et_enter_repeat_pwd.getText().length() == 0);
        }
        btn_continue.setEnabled(enable);
        setBackgroundForBtn(btn_continue);
        showNormal(getPolicyMessage());
    }


    @SuppressWarnings("NewApi")
    @Override
    protected void initInterface(final View view, Bundle savedInstanceState) {
        // Null when no "data" argument was passed; the rest of the fragment reads null as "create
        // a new key".
        key = (KeyInfo) getArguments().getSerializable("data");

        txt_error_pwd = findViewById(R.id.txt_error_pwd, view, TextView.class);

        btn_continue = findViewById(R.id.btn_continue, view, AppCompatTextView.class);
        btn_continue.setOnClickListener(this);
        // Passing false skips the field check, which is needed because the EditText fields are
        // only looked up further down.
        setEnableBtn(false);
        setPasswordPolicy(key == null ? SharedUtils.getInstance()
                .getCurrentKey().getPasswordPolicy() : key.getPasswordPolicy());

        TextView txt_key_name = findTextViewById(R.id.txt_key_name, view);
        txt_key_name.setText(key == null ? SharedUtils.getInstance()
                .getKeyName() : key.getKeyName());

        et_enter_pwd = findViewById(R.id.et_enter_pwd, view, EditText.class);
        et_enter_repeat_pwd = findViewById(R.id.et_enter_repeat_pwd, view, EditText.class);

        // Shared by both fields, so an edit in either one re-evaluates both lengths.
        TextWatcher l = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setEnableBtn(true);
            }
        };
        et_enter_pwd.addTextChangedListener(l);
        et_enter_repeat_pwd.addTextChangedListener(l);

        // Done on the repeat field submits only while the button is enabled: both fields filled
        // and no submission pending. Returning false leaves the action unconsumed, so the
        // keyboard's default handling still runs.
        et_enter_repeat_pwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (btn_continue.isEnabled())
                        confirm();
                }
                return false;
            }
        });

        final ScrollView scrollview = findViewById(R.id.scrollview, view, ScrollView.class);
        // Shows the toolbar shadow once the content has scrolled more than 10 px and hides it at
        // the top. The guard stops the observer callback from touching the activity after the
        // fragment has left it.
        scrollview.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (getView() != null && isAdded() && isActive()) {
                    int scrollY = scrollview.getScrollY();
                    if (scrollY > 10) {
                        getMainActivity().showToolbarShadow(View.VISIBLE);
                    } else {
                        getMainActivity().showToolbarShadow(View.GONE);
                    }
                }
            }
        });

        et_enter_pwd.requestFocus();
        openKeyboard(et_enter_pwd);

        // Runs last, so the base class shows the hint for the policy set above.
        super.initInterface(view, savedInstanceState);
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_add_key_enter_password);
        setLogTag(AddKeyEnterPasswordFragment.class.getSimpleName());
    }

    @Override
    protected void pause() {
    }


    /**
     * Runs when the screen becomes current: it re-evaluates the button from the field contents and
     * resets the toolbar to a back arrow with no title or shadow.
     */
    @Override
    public void updateUI() {
        setEnableBtn(true);
        getMainActivity().backBtn(true, R.drawable.ic_arrow_back);
        getMainActivity().setTitle("");
        getMainActivity().showToolbarShadow(View.INVISIBLE);
        getMainActivity().backgroundColorToolbar(this);
    }

    /**
     * Passes the same key, which may be null, back to the protection choice screen; returning true
     * marks the back action as handled.
     */
    @Override
    public boolean close() {
        FragmentSystem.openBackFragment(new FragmentState(FragmentSystem.FragmentEnum.AddKeyChooseProtection,
                FragmentSystem.TypeOpenFragment.Reverse), key);
        return true;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void click(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_continue:
                confirm();
                break;
        }
    }

    /**
     * Disables the button first so that a tap or Done cannot start a second submission; each
     * branch that does not leave the screen enables it again. Both values are trimmed, so " abc"
     * and "abc " match and "abc" is the password used.
     */
    private void confirm() {
        enableButtons(false, btn_continue);
        Utils.hideSoftKeyboard(getActivity());

        String pwd = et_enter_pwd.getText().toString().trim();
        String pwdRepeat = et_enter_repeat_pwd.getText().toString().trim();


        if (pwdRepeat.equals(pwd)) {
            // можно продолжить установку пароля

            if (key == null) {
                // create new key
                setEnableBtn(true);
                // For a new key, the base confirm checks the policy, registers the key with the
                // server and stores it; it reads the key from SharedUtils, not from this screen's
                // argument.
                confirm(new ProtectionItem(SharedUtils.getInstance()
                        .getKeyName(), MyEnums.KeyProtectionType.LockClosed), pwd);
            } else {
                // For an existing key, the key is loaded from SDK storage by ID. If it cannot be
                // loaded, the screen goes back exactly as the back button would.
                PCKey pcKey = getPayControl().importFromStorage(key.getKeyID());
                if (pcKey != null) {
                    // update key
                    pcKey.updatePassword(key.getKeyID(), pwd, new PCSimpleCallback() {
                        @Override
                        public void success() {
                            // Marks this key as password-protected before showing the keys list,
                            // so the list reflects the new protection type.
                            getSharedSystem().changeProtectionItem(new ProtectionItem(key.getKeyName(),
                                    MyEnums.KeyProtectionType.LockClosed));
                            // показываем ключи
                            FragmentSystem.openBackFragment(new FragmentState(FragmentSystem.FragmentEnum.Keys,
                                    FragmentSystem.TypeOpenFragment.Reverse));

                        }

                        @Override
                        public void error(final PCError error) {
                            // Re-enables input so the user can try again, and shows the SDK's
                            // error text as a toast.
                            setEnableBtn(true);
                            MainActivity.getActivity().toast(error.getMessage());
                        }
                    });

                } else {
                    close();
                }
            }

        } else {
            setEnableBtn(true);
            getMainActivity().showSnack(R.string.error_input_password_not_match);
        }
    }

    @Override
    public void orientationChanged() {
        // Re-reads every padding and margin from dimension resources, which resolve for the new
        // configuration, then re-checks the button, which also restores the hint line.
        findViewById(R.id.scrollview, getView()).setPadding(
                (int) getResources().getDimension(R.dimen.margin_input_layouts_side),
                0,
                (int) getResources().getDimension(R.dimen.margin_input_layouts_side), 0);
        View layout_add_key_content = findViewById(R.id.layout_add_key_content, getView());
        layout_add_key_content.setPadding((int) getResources().getDimension(R.dimen.padding_add_key_layout_side), (int) getResources().getDimension(R.dimen.margin_input_layouts_top), (int) getResources().getDimension(R.dimen.padding_add_key_layout_side), 0);

        ImageView img = findImageViewById(R.id.img_add_key_logo, getView());
        img.setImageResource(R.drawable.img_key_cloud_big);
        setMargin(img, 0, (int) getResources().getDimension(R.dimen.margin_add_key_img_top), 0, (int) getResources().getDimension(R.dimen.margin_add_key_img_bottom));

        edittextOrientationChange(et_enter_pwd, (int) getResources().getDimension(R.dimen.margin_add_key_et_top));
        edittextOrientationChange(et_enter_repeat_pwd, (int) getResources().getDimension(R.dimen.margin_add_key_et_top));

        btnOrientationChange(btn_continue, R.style.StyleBlueBtn, true);

        setEnableBtn(true);
    }


    @Override
    public void showError(String message) {
        // Error state: the same line that shows the policy hint, turned red.
        txt_error_pwd.setText(message);
        txt_error_pwd.setTextColor(getResources().getColor(R.color.color_red));
    }

    @Override
    public void showNormal(String message) {
        // Neutral state: the hint text in translucent black, also used to clear an earlier error.
        txt_error_pwd.setText(message);
        txt_error_pwd.setTextColor(getResources().getColor(R.color.color_black_transparent_54));
    }
}
