/*
 * Lists the stored keys and lets the user rename each one, change its protection or delete it.
 * updateUI fetches the keys asynchronously and builds a fresh KeysAdapter, whose second click
 * listener opens a per-key menu. The menu routes to a rename dialog, a password flow or a remove
 * confirmation. Dialog confirmations come back through btnPositiveClick, which re-imports the key
 * from storage by ID and acts according to the dialog type. Successful changes call updateUI
 * again, so the list is always rebuilt from storage rather than patched in place.
 */
package ru.zaltevio.mydss.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altatro.paycontrol.sdk.KeyInfo;
import com.altatro.paycontrol.sdk.PCKey;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCListKeysCallback;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;

import ru.zaltevio.mydss.MyApplication;
import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.adapters.KeyMenuAdapter;
import ru.zaltevio.mydss.adapters.KeysAdapter;
import ru.zaltevio.mydss.dialogs.CPDialogFragment;
import ru.zaltevio.mydss.dialogs.KeyMenuFragment;
import ru.zaltevio.mydss.dialogs.SimpleDialog;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.Utils;

public class KeysFragment extends CPFragment implements SimpleDialog.DialogCallback {

    private RecyclerView listview;
    /**
     * Holds the last dialog opened by showChangeNameDialog or showMenuFragment; each call replaces
     * the reference, so only the newest dialog is told about rotation in orientationChanged.
     */
    private CPDialogFragment dialogFragment;

    @Override
    protected void initInterface(View view, Bundle savedInstanceState) {
        listview = findViewById(R.id.listview, view, RecyclerView.class);
        listview.setHasFixedSize(true);

        // Tablets get a grid of 3 columns in landscape and 2 in portrait, while phones get a
        // single-column list; orientationChanged later installs the same 3/2 grid.
        if (getMainActivity().isTablet()) {

            listview.setLayoutManager(new GridLayoutManager(
                    getActivity(), Utils.isLanscape(getResources()) ? 3 : 2)
            );

        } else {
            listview.setLayoutManager(new LinearLayoutManager(getActivity()));
        }

        // The fragment itself is the listener, so the tap arrives in click(v) and is matched by
        // view ID there.
        addOnClickById(R.id.btn_add, view, this);
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_keys);
        setLogTag(KeysFragment.class.getSimpleName());
    }

    @Override
    public void updateUI() {
        getMainActivity().backBtn(false, -1);
        getMainActivity().visibilityToolbar(View.VISIBLE);
        getMainActivity().setTitle(R.string.title_keys);
        getMainActivity().backgroundColorToolbar(this);
        getMainActivity().showToolbarShadow(View.VISIBLE);

        // The result arrives in a callback, so the list is only replaced once storage answers;
        // each call builds a new adapter from the returned array.
        getMainActivity().getPayControl().listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keys) {

                // With no keys left there is nothing to list, so FragmentSystem.keyDown() is
                // called instead and the previously set adapter is not cleared here.
                if (keys.length == 0) {
                    FragmentSystem.keyDown();
                } else {

                    // The first listener, for a plain item tap, does nothing; only the second one
                    // opens the key menu.
                    KeysAdapter adapter = new KeysAdapter(
                            getMainActivity(),
                            keys,
                            false,
                            new KeysAdapter.OnItemClickListener() {
                                @Override
                                public void onClick(View v, int pos, KeyInfo item) {

                                }
                            },
                            new KeysAdapter.OnItemClickListener() {
                                @Override
                                public void onClick(View v, int pos, KeyInfo item) {
                                    initMenu(item);
                                }
                            });
                    listview.setAdapter(adapter);
                }
            }

            @Override
            public void error(PCError error) {
                // On failure only a snackbar is shown and whatever adapter is already set stays in
                // place.
                getMainActivity().showSnack(error.getMessage());
            }
        });
    }

    @Override
    public boolean close() {

        // Back from this screen pops it without clearing the stack and opens the main fragment
        // with a left animation.
        FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);
        FragmentSystem.openMainFragment(
                getMainActivity().getSupportFragmentManager(),
                FragmentSystem.TypeOpenFragment.Open,
                FragmentSystem.TypeAnimateFragment.Left);

        return true;
    }

    @Override
    protected void pause() {

    }

    @Override
    protected void click(View v) {
        if (v.getId() == R.id.btn_add) {
            // Adding a key goes through the QR scanner, opened with the same flag the main screen
            // uses for its scan button.
            getMainActivity().openQRScanner(true);
        }
    }

    private void initMenu(final KeyInfo key) {

        showMenuFragment(key, new KeyMenuFragment.DialogCallback() {
            @Override
            public void menuItemCLick(KeyMenuAdapter.KeyMenu item, final KeyInfo key) {

                switch (item) {
                    case ChangeName:

                        showChangeNameDialog(key);

                        break;
                    case ChangePassword:

                        // The key is re-imported by ID; if storage returns null the menu choice
                        // does nothing. Otherwise the app theme is switched to the key's system ID
                        // before any password screen opens.
                        final PCKey pckey = getPayControl().importFromStorage(key.getKeyID());

                        if (pckey != null) {

                            MyApplication.getApplication().getThemeHelper().setCurrentThemeId(pckey.getSystemId());

                            // Any open handle is freed first, so hasValidHandle after
                            // submitPassword reflects only this submission and decides the next
                            // screen.
                            if (pckey.hasValidHandle()) {
                                pckey.freeHandle();
                            }

                            // Whether the call succeeds or fails with any type other than 26, the
                            // branch is the same: a valid handle goes straight to choosing new
                            // protection, otherwise the user is asked for the current password
                            // first.
                            pckey.submitPassword("11111111", new PCSimpleCallback() {
                                @Override
                                public void error(PCError pcError) {
                                    // 26: key checksum error
                                    if (pcError.getType() == 26) {
                                        getMainActivity().showChecksumError();
                                    } else {
                                        if (pckey.hasValidHandle()) {
                                            showChangePasswordDialog(key);
                                        } else {
                                            showCurrentPasswordDialog(key);
                                        }
                                    }
                                }

                                @Override
                                public void success() {
                                    if (pckey.hasValidHandle()) {
                                        showChangePasswordDialog(key);
                                    } else {
                                        showCurrentPasswordDialog(key);
                                    }
                                }
                            });

                        }
                        break;
                    case Remove:
                        // Deletion always goes through a confirmation dialog; nothing is removed
                        // from the menu tap itself.
                        createRemoveDialog(key).show();
                        break;
                }
            }

            @Override
            public void onDissmiss() {

            }
        });
    }

    private void showChangeNameDialog(KeyInfo key) {
        // Because this fragment is the callback, the confirm button lands in btnPositiveClick with
        // type ChangeName and the key set here.
        dialogFragment = new SimpleDialog();
        dialogFragment.setCancelable(true);
        ((SimpleDialog) dialogFragment).setType(SimpleDialog.DialogType.ChangeName);
        ((SimpleDialog) dialogFragment).setDialogCallback(this);
        ((SimpleDialog) dialogFragment).setKey(key);
        dialogFragment.show(MainActivity.getActivity().getSupportFragmentManager(), "ChangeNameDialog");
    }

    private void showCurrentPasswordDialog(KeyInfo key) {
        // Opens password entry in ChangePwd status over this screen; its result is not handled in
        // this class.
        FragmentSystem.openEnterPasswordFragment(
                key,
                ChooseKeyFragment.Status.ChangePwd,
                getMainActivity().getSupportFragmentManager(),
                FragmentSystem.TypeOpenFragment.Show,
                FragmentSystem.TypeAnimateFragment.Right);
    }

    private void showChangePasswordDialog(KeyInfo key) {

        // Opens the protection chooser for the key, shown over this screen with a right animation.
        FragmentSystem.openAddKeyChooseProtectionFragment(
                key,
                getMainActivity().getSupportFragmentManager(),
                FragmentSystem.TypeOpenFragment.Show,
                FragmentSystem.TypeAnimateFragment.Right);
    }

    private void showMenuFragment(KeyInfo key, KeyMenuFragment.DialogCallback callback) {
        dialogFragment = new KeyMenuFragment();
        dialogFragment.setCancelable(true);
        ((KeyMenuFragment) dialogFragment).setDialogCallback(callback);
        ((KeyMenuFragment) dialogFragment).setKey(key);
        dialogFragment.show(MainActivity.getActivity().getSupportFragmentManager(), "KeyMenuFragment");
    }

    public AlertDialog createRemoveDialog(final KeyInfo keyInfo) {
        // The dialog cannot be cancelled, so it closes only through Yes, which deletes, or No,
        // which just dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setMessage(R.string.txt_dialog_remove_description)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteKey(keyInfo);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

    private void deleteKey(final KeyInfo key) {

        // On success the theme is removed, and the per-key protection item and failed-password
        // count, both keyed by key name, are cleared before the list reloads. If that was the last
        // key, updateUI then takes its empty branch and calls keyDown.
        MainActivity.getActivity().getPayControl().deleteKey(key.getKeyID(), new PCSimpleCallback() {
            @Override
            public void error(PCError pcError) {
                MainActivity.getActivity().showSnack(pcError.getMessage());
            }

            @Override
            public void success() {
                getMainActivity().removeTheme();
                getSharedSystem().removeProtectionItem(key.getKeyName());
                getSharedSystem().clearInvalidPasswordSubmissions(key.getKeyName());
                updateUI();
            }
        });
    }

    @Override
    public void btnPositiveClick(final DialogFragment dialogFragment, final KeyInfo key, String val, SimpleDialog.DialogType type) {

        // Every dialog type needs the key from storage; if it is null no branch acts and the
        // dialog stays open.
        PCKey pckey = getPayControl().importFromStorage(key.getKeyID());

        String oldKeyName;

        switch (type) {
            case ChangeName:

                if (pckey != null) {
                    // The old name is read before renaming so the stored protection item can be
                    // moved from the old name to the new one. rename returns an int code: zero
                    // means success, and any other value becomes a toast while the dialog stays
                    // open.
                    oldKeyName = pckey.getKeyName();
                    int ret = pckey.rename(val);

                    if (ret != 0) {
                        MainActivity.getActivity().toast(new PCError(ret).getMessage());
                    } else {
                        getSharedSystem().changeKeyNameProtectionItem(val, oldKeyName);
                        dialogFragment.dismiss();
                        updateUI();
                    }
                }
                break;

            case CurrentPassword:

                if (pckey != null) {
                    // Only a correct current password dismisses the dialog and moves on to the
                    // protection chooser; a type 26 error shows the checksum screen, and any other
                    // error shows a toast.
                    pckey.submitPassword(val, new PCSimpleCallback() {
                        @Override
                        public void error(PCError pcError) {
                            // 26: key checksum error
                            if (pcError.getType() == 26) {
                                getMainActivity().showChecksumError();
                            } else {
                                MainActivity.getActivity().toast(pcError.getMessage());
                            }

                        }

                        @Override
                        public void success() {
                            dialogFragment.dismiss();
                            showChangePasswordDialog(key);
                        }
                    });
                }

                break;

            case ChangePassword:

                if (pckey != null) {
                    // The dialog is dismissed only on success; on error a toast is shown and the
                    // dialog stays open for another try.
                    pckey.updatePassword(key.getKeyID(), val, new PCSimpleCallback() {
                        @Override
                        public void error(PCError pcError) {
                            MainActivity.getActivity().toast(pcError.getMessage());
                        }

                        @Override
                        public void success() {
                            dialogFragment.dismiss();
                        }
                    });
                }

                break;
        }
    }

    @Override
    public void btnNegativeClick(SimpleDialog.DialogType type) {

    }

    @Override
    public void orientationChanged() {
        // On rotation the add button is restyled, the last dialog is notified, the grid and side
        // padding are reset, and the list is reloaded.
        AppCompatTextView btn_add = findViewById(R.id.btn_add, getView(), AppCompatTextView.class);
        btnOrientationChange(btn_add, R.style.StyleBlueBtn, true);

        if (dialogFragment != null) {
            dialogFragment.orientationChanged();
        }

        listview.setLayoutManager(new GridLayoutManager(getActivity(), Utils.isLanscape(getResources()) ? 3 : 2));

        listview.setPadding(
                (int) getResources().getDimension(R.dimen.padding_add_key_layout_side),
                0,
                (int) getResources().getDimension(R.dimen.padding_add_key_layout_side),
                0
        );

        updateUI();
    }
}
