/*
 * Shows the stored keys as a list, or a grid on tablets. When one is picked, it gets a valid
 * handle and then a confirmation or decline code for the current transaction, and the code screen
 * opens with it. The mode is read from the "data" argument as a Status ordinal. updateUI runs on
 * each resume and after rotation; it refetches the keys and installs a new adapter. A picked key
 * goes through importFromStorage, a password attempt when needed, and then openCode.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altatro.paycontrol.sdk.KeyInfo;
import com.altatro.paycontrol.sdk.PCKey;
import com.altatro.paycontrol.sdk.utils.PCCalculateConfirmationCodeCallback;
import com.altatro.paycontrol.sdk.utils.PCCalculateDeclineCodeCallback;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCListKeysCallback;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.adapters.ChooseKeysAdapter;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.SharedUtils;
import ru.zaltevio.mydss.utils.Utils;

public class ChooseKeyFragment extends CPFragment {
    private RecyclerView listview;
    private Status status;

    /**
     * Callers pass the ordinal under "data", so reordering these constants changes which mode a
     * caller gets.
     */
    public enum Status {Confirm, Decline, ChangePwd}

    @Override
    protected void initInterface(View view, Bundle savedInstanceState) {
        // With no "data" entry, getInt returns 0, which means Confirm. Null arguments, or a value
        // outside 0 to 2, throw.
        status = Status.values()[getArguments().getInt("data")];
        listview = findViewById(R.id.listview, view, RecyclerView.class);
        listview.setHasFixedSize(true);
        // Tablets get 3 columns in landscape and 2 in portrait; phones get a single-column list.
        if (getMainActivity().isTablet()) {
            listview.setLayoutManager(new GridLayoutManager(getActivity(), Utils.isLanscape(getResources()) ? 3 : 2));
        } else {
            listview.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_choose_key);
        setLogTag(ChooseKeyFragment.class.getSimpleName());
    }

    @Override
    protected void click(View v) {

    }

    @Override
    public boolean close() {
        return false;
    }

    @Override
    public void updateUI() {
        getMainActivity().showToolbarShadow(View.INVISIBLE);
        getMainActivity().backBtn(true, R.drawable.ic_close);
        getMainActivity().visibilityToolbar(View.VISIBLE);
        getMainActivity().setTitle("");
        getMainActivity().backgroundColorToolbar(this);
        // Each call fetches the keys asynchronously and replaces the adapter with a new one.
        getMainActivity().getPayControl().listKeys(new PCListKeysCallback() {
            @Override
            public void success(final KeyInfo[] keyInfos) {
                listview.setAdapter(new ChooseKeysAdapter(getMainActivity(), keyInfos, true, new ChooseKeysAdapter.OnItemClickListener() {
                    @Override
                    public void onClick(View v, int position, final KeyInfo key) {
                        // A null result only shows the PCError(10) message; no password or code
                        // step follows.
                        final PCKey pcKey = getMainActivity().getPayControl().importFromStorage(key.getKeyID());
                        if (pcKey != null) {
                            if (!pcKey.hasValidHandle()) {
                                // Try the default password first; ask the user only if it does not unlock the key
                                pcKey.submitPassword("11111111", new PCSimpleCallback() {
                                    @Override
                                    public void success() {
                                        // Success alone is not enough: the handle is checked
                                        // again. Without a valid handle, the password screen opens
                                        // with the key and the current status.
                                        if (pcKey.hasValidHandle()) {
                                            openCode(pcKey);
                                        } else {
                                            FragmentSystem.openEnterPasswordFragment(key, status, getMainActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Show, FragmentSystem.TypeAnimateFragment.Right);
                                        }
                                    }

                                    @Override
                                    public void error(PCError error) {
                                        // Error type 26 goes only to the checksum display. Any
                                        // other error falls back to the same handle check as
                                        // success.
                                        if (error.getType() == 26) {
                                            getMainActivity().showChecksumError();
                                        } else {
                                            if (pcKey.hasValidHandle()) {
                                                openCode(pcKey);
                                            } else {
                                                FragmentSystem.openEnterPasswordFragment(key, status, getMainActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Show, FragmentSystem.TypeAnimateFragment.Right);
                                            }
                                        }
                                    }
                                });
                            } else {
                                openCode(pcKey);
                            }
                        } else {
                            getMainActivity().showSnack(new PCError(10).getMessage());
                        }
                    }
                }));
            }

            @Override
            public void error(PCError error) {
                getMainActivity().showSnack(error.getMessage());
            }
        });
    }

    /**
     * Only Confirm and Decline produce a code; ChangePwd matches no case and nothing happens. Both
     * pass the current transaction from SharedUtils and 6, and open the code screen with -1L. A
     * failure shows the error message as a snack.
     */
    private void openCode(final PCKey pcKey) {
        switch (status) {
            case Confirm:
                getMainActivity().getPayControl().calculateConfirmationCode(pcKey, SharedUtils.getInstance().getCurrentTransaction(), 6, new PCCalculateConfirmationCodeCallback() {
                    @Override
                    public void success(String code, String codePath) {
                        FragmentSystem.openCodeFragment(code, codePath, -1L, pcKey, status, getMainActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Right);
                    }

                    @Override
                    public void error(PCError error) {
                        MainActivity.getActivity().showSnack(error.getMessage());
                    }
                });
                break;
            case Decline:
                getMainActivity().getPayControl().calculateDeclineCode(pcKey, SharedUtils.getInstance().getCurrentTransaction(), 6, new PCCalculateDeclineCodeCallback() {
                    @Override
                    public void success(String code, String codePath) {
                        FragmentSystem.openCodeFragment(code, codePath, -1L, pcKey, status, getMainActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Right);
                    }

                    @Override
                    public void error(PCError error) {
                        MainActivity.getActivity().showSnack(error.getMessage());
                    }
                });
                break;
        }
    }

    @Override
    public void orientationChanged() {
        // Restyles the heading and resets its margins from the current configuration's resources.
        TextView txt_choose_key = findTextViewById(R.id.txt_choose_key, getView());
        txt_choose_key.setTextAppearance(getContext(), R.style.StyleTxtChooseKey);
        setMargin(txt_choose_key, 0, (int) getResources().getDimension(R.dimen.margin_choose_key_top), 0, (int) getResources().getDimension(R.dimen.margin_choose_key_bottom));
        // Installs a grid on every device here, with 3 columns in landscape and 2 in portrait,
        // whereas initInterface gives phones a linear list.
        listview.setLayoutManager(new GridLayoutManager(getActivity(), Utils.isLanscape(getResources()) ? 3 : 2));
        listview.setPadding((int) getResources().getDimension(R.dimen.padding_add_key_layout_side), 0, (int) getResources().getDimension(R.dimen.padding_add_key_layout_side), 0);
        // Refetches the keys so the new layout manager gets a fresh adapter.
        updateUI();
    }

    @Override
    protected void pause() {

    }
}
