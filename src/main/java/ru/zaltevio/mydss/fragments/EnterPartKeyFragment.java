/*
 * Takes a part of a key typed by the user and combines it into the current key held by
 * SharedUtils. On success this screen is removed and the add-key name screen opens; otherwise the
 * SDK error text is shown in a snackbar. The continue button is enabled only while the field holds
 * text, and both that button and the keyboard Done action call confirm. Scrolling toggles the
 * toolbar shadow.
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

import com.altatro.paycontrol.sdk.utils.PCError;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.SharedUtils;

public class EnterPartKeyFragment extends CPFragment
{
    private EditText et_enter_part_key;
    private AppCompatTextView btn_continue;

    @Override
    protected void initInterface(View v, Bundle savedInstanceState)
    {
        et_enter_part_key = findViewById(R.id.et_enter_part_key, v, EditText.class);
        et_enter_part_key.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent)
            {
                // Done submits only while the field is enabled; returning false leaves the event
                // unconsumed.
                if(actionId == EditorInfo.IME_ACTION_DONE && et_enter_part_key.isEnabled())
                    confirm();

                return false;
            }
        });
        et_enter_part_key.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // Keeps the button state in step with the field: any character enables it, and an
                // empty field disables it.
                setEnableBtn(s.length() > 0);
            }
        });

        btn_continue = findViewById(R.id.btn_continue, v, AppCompatTextView.class);
        btn_continue.setOnClickListener(this);
        setEnableBtn(false);
        
        et_enter_part_key.requestFocus();
        openKeyboard(et_enter_part_key);

        ScrollView scrollview = findViewById(R.id.scrollview, v, ScrollView.class);
        scrollview.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
        {
            @Override
            public void onScrollChanged()
            {
                // The listener can fire when this fragment is detached or inactive, so it does
                // nothing then.
                if (getView() == null || !isAdded() || !isActive())
                    return;
                
                int scrollY = scrollview.getScrollY();
                // The shadow appears once the content scrolls past 10 px; for example, a scroll of
                // 5 px hides it.
                getMainActivity().showToolbarShadow(scrollY > 10 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Refreshes the background after each state change so the button's look matches whether it is
     * enabled.
     */
    private void setEnableBtn(boolean isEnable)
    {
        btn_continue.setEnabled(isEnable);
        setBackgroundForBtn(btn_continue);
    }

    private void confirm()
    {
        enableButtons(false, btn_continue);
        hideKeyboard();
        // Trimming makes input of only spaces count as empty.
        String text = et_enter_part_key.getText().toString().trim();

        if (text.isEmpty())
        {
            getMainActivity().showSnack(R.string.error_input_part_key_empty);
        }
        else
        {
            // combineKey returns 0 on success and an SDK error code otherwise; PCError turns that
            // code into the message shown.
            int combineKey = SharedUtils.getInstance().getCurrentKey().combineKey(text);

            if (combineKey == 0)
            {
                // This screen is removed from the stack before the name screen opens.
                FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.One);
                FragmentSystem.openAddKeyEnterNameFragment(MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Show, FragmentSystem.TypeAnimateFragment.Right);
            }
            else
            {
                MainActivity.getActivity().showSnack(new PCError(combineKey).getMessage());
            }
        }
    }

    @Override
    protected void setAttr()
    {
        setFragmentLayoutId(R.layout.layout_enter_part_key);
        setLogTag(EnterPartKeyFragment.class.getSimpleName());
    }
    
    @Override
    protected void click(View v)
    {
        if (v.getId() == R.id.btn_continue)
            confirm();
    }

    @Override
    public void updateUI()
    {
        // Re-syncs the button with text that may have changed while the screen was hidden.
        setEnableBtn(et_enter_part_key.length() > 0);
        getMainActivity().showToolbarShadow(View.INVISIBLE);
        getMainActivity().backBtn(true, R.drawable.ic_close);
        getMainActivity().visibilityToolbar(View.VISIBLE);
        getMainActivity().setTitle("");
        getMainActivity().backgroundColorToolbar(this);
    }

    @Override
    protected void pause()
    {

    }

    /**
     * Removes the current theme and returns false.
     */
    @Override
    public boolean close()
    {
        getThemeHelper().removeTheme();
        return false;
    }

    @Override
    public void orientationChanged()
    {
        findViewById(R.id.scrollview, getView()).setPadding((int)getResources().getDimension(R.dimen.margin_input_layouts_side), 0, (int)getResources().getDimension(R.dimen.margin_input_layouts_side), 0);

        findViewById(R.id.layout_add_part_key_content, getView()).setPadding((int)getResources().getDimension(R.dimen.padding_add_key_layout_side), (int)getResources().getDimension(R.dimen.margin_input_layouts_top), (int)getResources().getDimension(R.dimen.padding_add_key_layout_side), 0);

        ImageView logo = findImageViewById(R.id.img_add_part_key_logo, getView());
        logo.setImageResource(R.drawable.img_key_cloud_big);
        setMargin(logo, 0, (int)getResources().getDimension(R.dimen.margin_add_key_img_top), 0, (int)getResources().getDimension(R.dimen.margin_add_key_img_bottom));

        edittextOrientationChange(et_enter_part_key, 0);

        btnOrientationChange(btn_continue, R.style.StyleBlueBtn, true);

        // Re-applies the enabled state after btnOrientationChange restyles the button.
        setEnableBtn(et_enter_part_key.length() > 0);
    }

}
