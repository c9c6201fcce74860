/*
 * Collects the name for a key being added and routes to the next add-key screen. The continue
 * button is enabled only while the field holds text. confirm trims the name, rejects an empty one,
 * then asks the SDK's key list whether the name is taken, ignoring case. If a name is already
 * pending in SharedUtils on entry, it is prefilled and the stored key with that name is renamed
 * with a suffix, so the check no longer finds it; close renames it back. A free name is saved to
 * SharedUtils before the password or protection-choice screen opens.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatTextView;

import com.altatro.paycontrol.sdk.KeyInfo;
import com.altatro.paycontrol.sdk.PCKey;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCListKeysCallback;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.SharedUtils;
import ru.zaltevio.mydss.utils.Utils;

public class AddKeyEnterNameFragment extends CPFragment
{
	private EditText et_enter_name;
	private AppCompatTextView btn_continue;

	/**
	 * Set by confirm; the existence-check listener reads it when the SDK answers.
	 */
	private String key_name;

	/**
	 * Stored key renamed aside by saveKeyWithSameName, with its original name kept in oldKeyName;
	 * it stays null when no key matched or the list call failed.
	 */
	private PCKey oldKey;
	private String oldKeyName;

	@Override
	protected void initInterface(View v, Bundle savedInstanceState)
	{
		btn_continue = findViewById(R.id.btn_continue, v, AppCompatTextView.class);
		btn_continue.setOnClickListener(this);
        setEnableBtn(false);
		et_enter_name = findViewById(R.id.et_enter_name, v, EditText.class);
		TextWatcher textWatcher = new TextWatcher()
		{
			// Every edit re-runs the check, so clearing the field disables the button again.
			public void afterTextChanged(Editable s){
                setEnableBtn(true);
            }
			public void beforeTextChanged(CharSequence s, int start, int count,int after){}
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			};

		et_enter_name.addTextChangedListener(textWatcher);

        final ScrollView scrollview = findViewById(R.id.scrollview, v, ScrollView.class);
        scrollview.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // The listener stays on the view tree, so it returns early once the fragment is
                // detached or inactive.
                if(getView() == null || !isAdded() || !isActive())
                    return;

                int scrollY = scrollview.getScrollY();

                // The toolbar shadow shows only after scrolling more than 10 pixels.
                getMainActivity().showToolbarShadow(scrollY > 10 ? View.VISIBLE : View.GONE);
            }
        });
		et_enter_name.requestFocus();
		openKeyboard(et_enter_name);

			if (SharedUtils.getInstance().getKeyName() != null)
				saveKeyWithSameName();
}

	private void saveKeyWithSameName()
	{
		oldKeyName = SharedUtils.getInstance().getKeyName();
		et_enter_name.setText(oldKeyName);
		et_enter_name.setSelection(oldKeyName.length());

		// Clearing the shared name makes the prefill happen only once; confirm sets it again with
		// the chosen name.
		SharedUtils.getInstance().setKeyName(null);

		// Move the existing key with this name aside; close() restores its name
		getPayControl().listKeys(new PCListKeysCallback()
		{
			@Override
			public void success(KeyInfo[] keyInfos)
			{
				for (KeyInfo inf : keyInfos)
				{
					// Only the first case-insensitive match is renamed.
					if (inf.getKeyName().equalsIgnoreCase(oldKeyName))
					{
						oldKey = getPayControl().importFromStorage(inf.getKeyID());
						break;
					}
				}

				if (oldKey != null)
					oldKey.rename(oldKeyName + "_temp");
			}

			@Override
			public void error(PCError pcError)
			{

			}
		});
	}

    private void setEnableBtn(boolean enable){
	    // true only means "enable if the field has text", while false always disables. Example:
	    // setEnableBtn(true) with an empty field leaves the button disabled.
	    if (enable)
	        if(et_enter_name.getText().length() == 0)
                enable = false;
        btn_continue.setEnabled(enable);
        setBackgroundForBtn(btn_continue);
    }

	@Override
	protected void click(View v)
	{
		if(v.getId() == R.id.btn_continue)
			confirm();
	}

	@Override
	protected void setAttr()
	{
		setFragmentLayoutId(R.layout.layout_add_key_enter_name);
		setLogTag(AddKeyEnterNameFragment.class.getSimpleName());
	}

	@Override
	public void updateUI()
	{
		enableButtons(!et_enter_name.getText().toString().isEmpty(), btn_continue);

		getMainActivity().backBtn(true, R.drawable.ic_arrow_back);
		getMainActivity().setTitle("");
		getMainActivity().showToolbarShadow(View.INVISIBLE);
		getMainActivity().backgroundColorToolbar(this);
	}

	@Override
	protected void pause()
	{

	}

	@Override
	public boolean close()
	{
		// Back clears the current theme and restores the set-aside key's name; returning false
		// leaves navigation to the caller.
		getThemeHelper().removeTheme();

		if (oldKey != null)
			oldKey.rename(oldKeyName);

        return false;
    }

	private void confirm()
	{
		// The button stays disabled while the asynchronous check runs; showError re-enables it if
		// text remains.
		enableButtons(false, btn_continue);
		Utils.hideSoftKeyboard(getActivity());

        key_name = et_enter_name.getText().toString().trim();

		// checkKeyName gives 0 for a usable name and 6 for an empty one; because the name was
		// trimmed, a name of only spaces also gives 6.
		final int result = checkKeyName(key_name);

		if (result == 0)
		{
			checkKeyNameExist(key_name, new OnKeyExistKeyListener()
			{
				@Override
				public void keyExist(boolean exist)
				{
					if (exist)
						showError(11);
					else
					{
						SharedUtils.getInstance().setKeyName(key_name);

						// With a password policy and no usable fingerprint, the protection-choice
						// screen is skipped and the password screen opens with no KeyInfo.
						if (SharedUtils.getInstance().getCurrentKey().getPasswordPolicy() > 0 && (!getMainActivity().isFingerprintAuthAvailable() || SharedUtils.getInstance().getCurrentKey().isDenyStoreWithOSProtection()))
							FragmentSystem.openAddKeyEnterPasswordFragment(null, getMainActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Show, FragmentSystem.TypeAnimateFragment.Right);
						else
							FragmentSystem.openAddKeyChooseProtectionFragment(getMainActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Show, FragmentSystem.TypeAnimateFragment.Right);
					}
				}
			});
		}
		else
			showError(result);
	}

	/**
	 * Tells the listener whether any stored key has this name, ignoring case; a failed list call
	 * reports false, so confirm goes ahead.
	 */
	private void checkKeyNameExist(final String keyName, final OnKeyExistKeyListener onKeyExistKeyListener)
	{
		getPayControl().listKeys(new PCListKeysCallback()
		{
			@Override
			public void success(KeyInfo[] keyInfos)
			{
				boolean result = false;

				for (KeyInfo inf : keyInfos)
				{
					if (inf.getKeyName().equalsIgnoreCase(keyName))
					{
						result = true;
						break;
					}
				}

				if (onKeyExistKeyListener != null)
					onKeyExistKeyListener.keyExist(result);
			}

			@Override
			public void error(PCError pcError)
			{
				if (onKeyExistKeyListener != null)
					onKeyExistKeyListener.keyExist(false);
			}
		});
	}

	/**
	 * A PCError is built from the numeric type only to get its message; the button state is
	 * restored from whether the field has text.
	 */
	private void showError(int type)
	{
		enableButtons(!et_enter_name.getText().toString().isEmpty(), btn_continue);

		PCError err = new PCError(type);

		// Both branches show a snackbar: types 7 and 12 go through getMainActivity, the others
		// through the static MainActivity.getActivity().
		if (err.getType() == 7 || err.getType() == 12)
			getMainActivity().showSnack(err.getMessage());
		else
			MainActivity.getActivity().showSnack(err.getMessage());
	}

    private int checkKeyName(String key_name) {
        int error = 0;

        if(key_name == null || key_name.length() == 0)
            error = 6;

        return error;
    }

	@Override
	public void orientationChanged()
	{
		View scrollView = findViewById(R.id.scrollview, getView());
		int padding = (int) getResources().getDimension(R.dimen.margin_input_layouts_side);
		scrollView.setPadding(padding, 0, padding, 0);

		View layout_add_key_content = findViewById(R.id.layout_add_key_content, getView());
		padding = (int) getResources().getDimension(R.dimen.padding_add_key_layout_side);
		layout_add_key_content.setPadding(padding, (int) getResources().getDimension(R.dimen.margin_input_layouts_top), padding, 0);

		ImageView img_add_key_logo = findImageViewById(R.id.img_add_key_logo, getView());
		img_add_key_logo.setImageResource(R.drawable.img_key_cloud_big);
		setMargin(img_add_key_logo, 0, (int) getResources().getDimension(R.dimen.margin_add_key_img_top), 0, (int) getResources().getDimension(R.dimen.margin_add_key_img_bottom));

		edittextOrientationChange(et_enter_name, 0);
		btnOrientationChange(btn_continue, R.style.StyleBlueBtn, true);

                // After rotation the button state is worked out again from the field's text.
                setEnableBtn(true);
	}

	/**
	 * Receives the result of checkKeyNameExist.
	 */
	public interface OnKeyExistKeyListener
	{
		void keyExist(boolean exist);
	}
}
