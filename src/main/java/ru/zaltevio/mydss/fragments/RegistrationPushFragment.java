/*
 * Shows a password prompt for the key passed in the fragment arguments under "data", and on
 * success asks the main activity to register the device with that key. The continue button is
 * enabled only while the password field has text, and both the button and the keyboard Done action
 * feed the same confirm path. confirm rejects an empty password or a blocked key, then submits the
 * password to the key asynchronously. Success goes through checkHandle, while failure re-enables
 * the button and routes the error. Scroll position drives the toolbar shadow, and
 * orientationChanged re-applies dimensions and styles to the layout.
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

import com.altatro.paycontrol.sdk.PCKey;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.FragmentSystem;

/*
    Окно ввода пароля ключа для регистрации устройства
*/

public class RegistrationPushFragment extends CheckFingerprintFragment {

    private EditText et_enter_pwd; //Поле ввода пароля
    private AppCompatTextView btn_continue; //кнопка "продолжить"
    private View layout_continue; //Layout кнопки "продолжить"

    /**
     * The key being unlocked, set once from the arguments in initInterface; initInterface must run
     * before confirm, which uses this key without checking it.
     */
    private PCKey currentkey;

    @Override
    protected void initInterface(View v, Bundle savedInstanceState) {
        // The argument must be a PCKey stored as a Serializable under "data"; any other type fails
        // this cast.
        currentkey = (PCKey) getArguments().getSerializable("data");

        findViewById(R.id.txt_input_password_key_name, v, TextView.class).setText(currentkey.getKeyName());
        (et_enter_pwd = findViewById(R.id.et_enter_pwd, v, EditText.class)).setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action from an enabled field submits. Returning false leaves the
                // action unconsumed, so the editor still runs its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE && et_enter_pwd.isEnabled()) {
                    confirm(et_enter_pwd.getText().toString());
                }
                return false;
            }
        });
        et_enter_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the button in step with the field on every edit: an empty field disables
                // it and one character enables it.
                setEnableBtn(s.length() > 0);
            }
        });

        (btn_continue = findViewById(R.id.btn_continue,v,AppCompatTextView.class)).setOnClickListener(this);
        layout_continue = findViewById(R.id.layout_continue,v);

        checkTypeKey(currentkey.getKeyName());

        // Starts disabled because the field is empty when the view is built. afterTextChanged,
        // updateUI and orientationChanged re-evaluate it later.
        setEnableBtn(false);

        final ScrollView scrollview = findViewById(R.id.scrollview,v,ScrollView.class);
        scrollview.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // The listener can fire after the fragment has left the screen, so it only touches
                // the activity while the view exists, the fragment is attached and isActive
                // reports true.
                if (getView() != null && isAdded() && isActive()) {
                    int scrollY = scrollview.getScrollY();
                    // The threshold is strict: a scrollY of 11 shows the shadow, and anything from
                    // 0 to 10 hides it.
                    if (scrollY > 10) {
                        getMainActivity().showToolbarShadow(View.VISIBLE);
                    } else {
                        getMainActivity().showToolbarShadow(View.GONE);
                    }
                }
            }
        }); //добавляем тень при скроллинге
    }

    /**
     * Every change to the continue button's enabled state goes through here, so its background is
     * refreshed together with the flag.
     */
    private void setEnableBtn(boolean state) {
        btn_continue.setEnabled(state);
        setBackgroundForBtn(btn_continue);
    }

    /**
     * Runs after a successful password submission. FragmentSystem.keyDown is called first, then
     * the activity starts device registration with the key; registration is skipped when no key is
     * set.
     */
    public void checkHandle() {
        FragmentSystem.keyDown();

        if (currentkey != null) {
            MainActivity.getActivity().doRegistrationDevice(currentkey);
        }
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_registration_push);
        setLogTag(RegistrationPushFragment.class.getSimpleName());
    }

    @Override
    protected void hideUIForFingerPrint() {
        et_enter_pwd.setVisibility(View.GONE);
        layout_continue.setVisibility(View.GONE);
    }

    /**
     * The checks run in order, empty password then blocked key, and either one only shows a snack
     * and submits nothing. Otherwise the button is disabled before the asynchronous submission, so
     * the button cannot start a second submission while the callback is pending.
     */
    @Override
    protected void confirm(final String password) {
        hideKeyboard();

        if (password.isEmpty()) {
            getMainActivity().showSnack(R.string.error_input_password_empty);
        } else if (getSharedSystem().isKeyBlocked(currentkey)){
            getMainActivity().showSnack(R.string.error_input_password_submission_blocked);
        } else {
            enableButtons(false, btn_continue); //блокируем кнопку продолжить

            currentkey.submitPassword(password, new PCSimpleCallback() {
                @Override
                public void success() {
                    checkHandle();
                }

                @Override
                public void error(PCError error) {
                    // The button comes back only if the field still has text, so clearing the
                    // field while waiting leaves it disabled.
                    setEnableBtn(et_enter_pwd.length() > 0); //разблокируем кнопку продолжить

                    // 26 - ошибка контрольной суммы закрытого ключа
                    if (error.getType() == 26) {
                        getMainActivity().showChecksumError();
                    } else {
                        // Any error type other than 26 is handed to the inherited checkError
                        // together with the key.
                        checkError(currentkey);
                    }
                }
            });
        }
    }

    @Override
    public void updateUI() {
        super.updateUI();
        setEnableBtn(et_enter_pwd.length() > 0);

        getMainActivity().showToolbarShadow(View.INVISIBLE);
        getMainActivity().backBtn(true, R.drawable.ic_close);
        getMainActivity().visibilityToolbar(View.VISIBLE);
        getMainActivity().setTitle("");
        getMainActivity().backgroundColorToolbar(this);
    }

    @Override
    protected void pause() {
        super.pause();
    }

    @Override
    protected void click(View v) {
        switch (v.getId()) {
            case R.id.btn_continue:
                confirm(et_enter_pwd.getText().toString());
                break;
        }
    }

    @Override
    public boolean close() {
        return false;
    }

    @Override
    public void orientationChanged() {
        View scrollview = findViewById(R.id.scrollview,getView());
        int left = (int) getResources().getDimension(R.dimen.margin_input_layouts_side);
        int right = (int) getResources().getDimension(R.dimen.margin_input_layouts_side);
        scrollview.setPadding(left, 0, right, 0);

        View layout_content = findViewById(R.id.layout_enter_pwd_content,getView());
        int left_content = (int) getResources().getDimension(R.dimen.padding_add_key_layout_side);
        int top_content = (int) getResources().getDimension(R.dimen.margin_input_layouts_top);
        int right_content = (int) getResources().getDimension(R.dimen.padding_add_key_layout_side);
        int bottom_content = 0;
        layout_content.setPadding(left_content,top_content,right_content,bottom_content);

        TextView title_text = findTextViewById(R.id.txt_enter_pwd_title, getView());
        title_text.setTextAppearance(getContext(), R.style.StyleTxtChooseKey);
        title_text.setText(R.string.txt_input_password);
        int left_title = 0;
        int top_title = (int) getResources().getDimension(R.dimen.margin_enter_key_layout_top);
        int right_title = 0;
        int bottom_title = (int) getResources().getDimension(R.dimen.margin_choose_key_bottom);

        setMargin(title_text, left_title, top_title, right_title, bottom_title);

        ImageView key_img = findImageViewById(R.id.img_enter_pwd_key, getView());
        key_img.setImageResource(R.drawable.ic_key_red_small);
        int left_img = 0;
        int top_img = (int) getResources().getDimension(R.dimen.margin_enter_key_key_top);
        int right_img = 0;
        int bottom_img = 0;

        setMargin(key_img, left_img, top_img, right_img, bottom_img);

        TextView key_txt = findTextViewById(R.id.txt_input_password_key_name, getView());
        key_txt.setTextAppearance(getContext(), R.style.StyleTxtChooseKeyName);
        int left_key_txt = 0;
        int top_key_txt = (int) getResources().getDimension(R.dimen.margin_enter_key_et_top);
        int right_key_txt = 0;
        int bottom_key_txt = 0;

        setMargin(key_txt, left_key_txt, top_key_txt, right_key_txt, bottom_key_txt);

        TextView txt_enter_pwd = findTextViewById(R.id.txt_enter_pwd_key_hint, getView());
        txt_enter_pwd.setTextAppearance(getContext(), R.style.StyleTxt);
        int left_txt_enter_pwd = 0;
        int top_txt_enter_pwd = (int) getResources().getDimension(R.dimen.margin_btn_bottom);
        int right_txt_enter_pwd = 0;
        int bottom_txt_enter_pwd = 0;

        setMargin(txt_enter_pwd, left_txt_enter_pwd, top_txt_enter_pwd, right_txt_enter_pwd, bottom_txt_enter_pwd);

        edittextOrientationChange(et_enter_pwd, (int) getResources().getDimension(R.dimen.margin_enter_key_et_top));

        btnOrientationChange(btn_continue, R.style.StyleBlueBtn, true);

        setEnableBtn(et_enter_pwd.length() > 0);
    }
}
