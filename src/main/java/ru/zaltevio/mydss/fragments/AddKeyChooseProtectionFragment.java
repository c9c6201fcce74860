/*
 * Lets the user choose how a key is protected, either while adding a new key or when changing an
 * existing key's protection. A KeyInfo in the "data" argument selects existing-key mode; without
 * it, the pending name and current key in SharedUtils are used. A closed lock hands over to the
 * password-entry screen and an open lock uses a default password. Fingerprint asks MainActivity
 * for a password, which comes back later through fingerprintPass. In existing-key mode the stored
 * key's password is updated, and only on success is its protection record replaced before the
 * screen closes.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altatro.paycontrol.sdk.KeyInfo;
import com.altatro.paycontrol.sdk.PCKey;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;

import java.util.ArrayList;

import org.apache.commons.lang3.RandomUtils;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.adapters.MenuItem;
import ru.zaltevio.mydss.adapters.ProtectionAdapter;
import ru.zaltevio.mydss.fingerprint.ProtectionItem;
import ru.zaltevio.mydss.utils.FragmentState;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.MyEnums.KeyProtectionType;
import ru.zaltevio.mydss.utils.SharedUtils;

public class AddKeyChooseProtectionFragment extends AddKeyFragment implements MainActivity.OnFingerprintPassListener
{
	private RecyclerView listview;
	/**
	 * Null while adding a new key, otherwise the key being re-protected; it decides where policy,
	 * name and close() behaviour come from.
	 */
	private KeyInfo key;

	@Override
	protected void initInterface(View v, Bundle savedInstanceState)
	{
		listview = findViewById(R.id.listview, v, RecyclerView.class);
		listview.setHasFixedSize(true);
		listview.setLayoutManager(new LinearLayoutManager(getActivity()));

		boolean isFingerprint = getMainActivity().isFingerprintAuthAvailable();

		key = (KeyInfo) getArguments().getSerializable("data");

		ArrayList<MenuItem> list = new ArrayList<>();

		// Each entry gets its KeyProtectionType from its array index i, not its position in the
		// built list, so skipped entries do not shift the others' types; the string array and the
		// enum order must stay aligned.
		String items[] = getResources().getStringArray(R.array.array_protection_choose);
		for (int i = 0; i < items.length; i++)
		{
			// The last entry is dropped when fingerprint auth is unavailable or the key forbids
			// storage with OS protection.
			if (i == (items.length - 1))
			{
				if (!isFingerprint || (key == null ? SharedUtils.getInstance().getCurrentKey().isDenyStoreWithOSProtection() : key.isDenyStoreWithOSProtection()))
					continue;
			}

			// The first entry is dropped whenever the password policy is above zero. Example: with
			// three entries, policy 1 and no fingerprint, only the entry at index 1 is listed.
			if(i == 0 && (key == null ? SharedUtils.getInstance().getCurrentKey().getPasswordPolicy() > 0 : key.getPasswordPolicy() > 0))
				continue;

			MenuItem item = new MenuItem(items[i], KeyProtectionType.values()[i]);
			list.add(item);
		}

		ProtectionAdapter adapter = new ProtectionAdapter(getMainActivity(), list, new ProtectionAdapter.OnItemClickListener()
		{
			@Override
			public void onClick(int position, KeyProtectionType type)
			{
				checkType(type);
			}
		});

		listview.setAdapter(adapter);

		TextView txt_key_name = findTextViewById(R.id.txt_key_name, v);
		txt_key_name.setText(key == null ? SharedUtils.getInstance().getKeyName() :  key.getKeyName());
	}

	@Override
	protected void click(View v)
	{

	}

	public void checkType(KeyProtectionType type)
	{
		if (type == KeyProtectionType.LockClosed)
		{
			// This screen is replaced by the password-entry screen, which receives the same key,
			// possibly null.
			FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.One);
			FragmentSystem.openAddKeyEnterPasswordFragment(key, getMainActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Show, FragmentSystem.TypeAnimateFragment.Right);
			return;
		}
		else
		{
			if (type == KeyProtectionType.Fingerprint)
			{
				// A fresh 16-byte salt from a secure random source is made per attempt; it returns
				// with the password in fingerprintPass and is stored in the ProtectionItem.
				byte[] salt = RandomUtils.secure().randomBytes(16);
				getMainActivity().createPasswordWithFingerprint(salt, null);
			}
			else
				addKeyWithoutPassword();
		}
	}

	@Override
	protected void setAttr()
	{
		setFragmentLayoutId(R.layout.layout_add_key_choose_protection);
		setLogTag(AddKeyChooseProtectionFragment.class.getSimpleName());
	}

	@Override
	public void updateUI()
	{
		getMainActivity().backBtn(true, R.drawable.ic_arrow_back);
		getMainActivity().setTitle("");
		getMainActivity().showToolbarShadow(View.INVISIBLE);
		getMainActivity().backgroundColorToolbar(this);

		// The listener is registered here and cleared in pause, so fingerprint results reach this
		// fragment only while it is shown.
		getMainActivity().setOnFingerprintPassListener(this);
	}

	@Override
	protected void pause()
	{
		getMainActivity().setOnFingerprintPassListener(null);
	}

	@Override
	public boolean close()
	{
		// In existing-key mode back returns to the key list in reverse; for a new key false is
		// returned and navigation is left to the caller.
		if(key != null)
		{
			FragmentSystem.openBackFragment(new FragmentState(FragmentSystem.FragmentEnum.Keys, FragmentSystem.TypeOpenFragment.Reverse));
			return true;
		}
		return false;
	}

	// An unprotected key still gets a fixed default password
	private void addKeyWithoutPassword()
	{
		if(key == null)
			confirm(new ProtectionItem(SharedUtils.getInstance().getKeyName(), KeyProtectionType.LockOpen), "11111111");
		else
		{
			// If the key can no longer be loaded from storage, the screen simply closes with
			// nothing changed.
			PCKey pcKey = getPayControl().importFromStorage(key.getKeyID());

			if(pcKey != null)
			{
				pcKey.updatePassword(key.getKeyID(), "11111111", new PCSimpleCallback()
				{
					@Override
					public void error(PCError pcError)
					{
						MainActivity.getActivity().toast(pcError.getMessage());
					}

					@Override
					public void success()
					{
						// On error a toast shows the SDK message and the screen stays open.
						getSharedSystem().changeProtectionItem(new ProtectionItem(key.getKeyName(), KeyProtectionType.LockOpen));
						close();
					}
				});
			}
			else
				close();
		}
	}

	@Override
	public void orientationChanged()
	{
		// Paddings, margins and the logo are re-read from resources, which Android resolves for
		// the current configuration.
		View scrollView = findViewById(R.id.scrollview, getView());
		int padding = (int) getResources().getDimension(R.dimen.margin_input_layouts_side);
		scrollView.setPadding(padding, 0, padding, 0);

		View layout_add_key_content = findViewById(R.id.layout_add_key_content, getView());
		padding = (int) getResources().getDimension(R.dimen.padding_add_key_layout_side);
		layout_add_key_content.setPadding(padding, (int) getResources().getDimension(R.dimen.margin_input_layouts_top), padding, 0);

		ImageView img_add_key_logo = findImageViewById(R.id.img_add_key_logo, getView());
		img_add_key_logo.setImageResource(R.drawable.img_key_cloud_big);
		setMargin(img_add_key_logo, 0, (int) getResources().getDimension(R.dimen.margin_add_key_img_top), 0, (int) getResources().getDimension(R.dimen.margin_add_key_img_bottom));
	}

	@Override
	public void showNormal(String msg)
	{

	}

	/**
	 * Errors appear as a snackbar, while normal messages are ignored.
	 */
	@Override
	public void showError(String msg)
	{
		MainActivity.getActivity().showSnack(msg);
	}

	@Override
	public void fingerprintPass(String password, final byte[] salt)
	{
		// For a new key the password and salt go to confirm; for an existing key the stored
		// password is replaced, in the same way as addKeyWithoutPassword.
		if(key == null)
			confirm(new ProtectionItem(SharedUtils.getInstance().getKeyName(), KeyProtectionType.Fingerprint, salt), password);
		else
		{
			PCKey pcKey = getPayControl().importFromStorage(key.getKeyID());

			if(pcKey != null)
			{
				pcKey.updatePassword(key.getKeyID(), password, new PCSimpleCallback()
				{
					@Override
					public void error(PCError pcError)
					{
						MainActivity.getActivity().toast(pcError.getMessage());
					}

					@Override
					public void success()
					{
						getSharedSystem().changeProtectionItem(new ProtectionItem(key.getKeyName(), KeyProtectionType.Fingerprint, salt));
						close();
					}
				});
			}
			else
				close();
		}

	}
}
