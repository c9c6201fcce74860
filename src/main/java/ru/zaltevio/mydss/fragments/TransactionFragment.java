/*
 * Shows the text of the current transaction held in SharedUtils and lets the user confirm or
 * decline it. Either button lists the stored keys and picks the first key whose user id matches
 * the transaction's. It then imports that key from storage and makes sure it has a valid handle,
 * first by submitting a fixed password and, if that does not work, through the password-entry
 * screen. Once the handle is valid, a confirmation or decline code is calculated for the
 * transaction and shown on the code screen. If no key matches, an error screen replaces this one;
 * SDK failures appear as snack messages.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.altatro.paycontrol.sdk.KeyInfo;
import com.altatro.paycontrol.sdk.PCKey;
import com.altatro.paycontrol.sdk.Transaction;
import com.altatro.paycontrol.sdk.utils.PCCalculateConfirmationCodeCallback;
import com.altatro.paycontrol.sdk.utils.PCCalculateDeclineCodeCallback;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCListKeysCallback;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.SharedUtils;
import ru.zaltevio.mydss.utils.Utils;

/*
    Окно с данными транзакции
 */

public class TransactionFragment extends CPFragment {

    private TextView txt_transaction_info; //текст транзакции

    @Override
    protected void initInterface(View v, Bundle savedInstanceState) {
        findViewById(R.id.btn_confirm_operation, v, View.class).setOnClickListener(this); //Подтвердить
        findViewById(R.id.btn_decline_operation, v, View.class).setOnClickListener(this); //Отклонить

        txt_transaction_info = findViewById(R.id.txt_transaction_info,v,TextView.class);
        txt_transaction_info.setMovementMethod(new ScrollingMovementMethod()); //скролинг текста

        //Данные из транзакции, которая пришла в приложение
        Transaction tr = SharedUtils.getInstance().getCurrentTransaction();

        LogSystem.e(getLogTag(), "userId = " + tr.getUserId());
        LogSystem.e(getLogTag(), "systemId = " + tr.getSystemId());
        LogSystem.e(getLogTag(), "transactionId = " + tr.getTransactionId());
        LogSystem.e(getLogTag(), "type = " + tr.getTypeConfirmation());
        LogSystem.e(getLogTag(), "transaction date = " + tr.getTransactionText());
        LogSystem.e(getLogTag(), "binary date = " + tr.getBinaryData());

        txt_transaction_info.setText(tr.getTransactionText());
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_transaction);
        setLogTag(TransactionFragment.class.getSimpleName());
    }

    @Override
    public void updateUI() {
        getMainActivity().setTitle(R.string.title_about_transaction);
        getMainActivity().showToolbarShadow(View.VISIBLE);
        getMainActivity().backBtn(true, R.drawable.ic_close);

        getMainActivity().backgroundColorToolbar(this);
    }

    @Override
    protected void pause() {

    }

    @Override
    protected void click(View v) {
        // Both buttons take the same path and differ only in the Status passed along, which
        // decides in openCode whether a confirmation or a decline code is calculated.
        switch (v.getId()) {
            case R.id.btn_confirm_operation: {
                openConfirmCode(ChooseKeyFragment.Status.Confirm);
                break;
            }
            case R.id.btn_decline_operation: {
                openConfirmCode(ChooseKeyFragment.Status.Decline);
                break;
            }
        }
    }

    /*
        Открытие окна с кодом подтверждения
     */

    private void openConfirmCode(final ChooseKeyFragment.Status status) {
        // listKeys answers asynchronously, and the transaction's user id is read inside the
        // callback, so the comparison uses whatever transaction is stored when the list arrives.
        getMainActivity().getPayControl().listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keys) {
                String userId = SharedUtils.getInstance().getCurrentTransaction().getUserId();

                boolean is_found = false;
                // Only the first matching key is passed on, so one code or password screen opens.
                // The error screen appears only when no key matches.
                for (int i = 0; i < keys.length; i++) {
                    // User ids are compared ignoring case, so "ABC" matches "abc".
                    if (keys[i].getUserId().equalsIgnoreCase(userId)) {
                        goToConfirmCode(status, keys[i]);
                        is_found = true;
                        break;
                    }
                }

                if (!is_found) {
                    showError(null, ErrorFragment.ErrorType.ErrorKeyNotRegister);
                }
            }

            @Override
            public void error(PCError error) {
                // A listing failure only shows the SDK message and leaves this screen open.
                getMainActivity().showSnack(error.getMessage());
            }
        });
    }

    /**
     * There are three outcomes. If no key is imported, a snack is shown. If the key already has a
     * valid handle, openCode runs at once. Otherwise one fixed password is submitted, and the
     * handle is checked again in the callback.
     */
    private void goToConfirmCode(final ChooseKeyFragment.Status status, final KeyInfo keyInfo) {
        final PCKey key = getMainActivity().getPayControl().importFromStorage(keyInfo.getKeyID());

        if (key != null) {
            if (key.hasValidHandle()) {
                    openCode(status, key);
            } else {
                final String defaultPin = "11111111";
                // Both callbacks re-check the handle, so even an error result goes on to the code
                // when the handle became valid. Every other case except error type 26 falls back
                // to the password screen with the key info and status.
                key.submitPassword(defaultPin, new PCSimpleCallback() {
                        @Override
                        public void success() {
                            if (key.hasValidHandle()) {
                                openCode(status,key);
                            } else {
                                FragmentSystem.openEnterPasswordFragment(keyInfo,status, getMainActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Show, FragmentSystem.TypeAnimateFragment.Right);
                            }
                        }

                        @Override
                        public void error(PCError error) {
                            // 26 - ошибка контрольной суммы закрытого ключа
                            if (error.getType() == 26) {
                                getMainActivity().showChecksumError();
                            } else if (key.hasValidHandle()) {
                                openCode(status, key);
                            } else {
                                FragmentSystem.openEnterPasswordFragment(keyInfo,status, getMainActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Show, FragmentSystem.TypeAnimateFragment.Right);
                            }
                        }
                });
            }

        } else {
            // Shows the message of an SDK error built from code 10.
            getMainActivity().showSnack(new PCError(10).getMessage());
        }

    }

    /**
     * Both branches pass the key, the current transaction and the value 6 to the SDK. On success
     * they open the code fragment with the short and full code, -1L, the key and the status; a
     * failure only shows a snack.
     */
    private void openCode(final ChooseKeyFragment.Status status, final PCKey key) {
        switch (status) {
            case Confirm: {
                getMainActivity().getPayControl().calculateConfirmationCode(key, SharedUtils.getInstance().getCurrentTransaction(),6, new PCCalculateConfirmationCodeCallback() {
                        @Override
                        public void success(String confirmationCode, String fullConfirmationCode) {
                            FragmentSystem.openCodeFragment(confirmationCode, fullConfirmationCode,-1L,key,status,getMainActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Right);
                        }

                        @Override
                        public void error(PCError error) {
                            MainActivity.getActivity().showSnack(error.getMessage());
                        }
                });
                break;
            }
            case Decline: {
                MainActivity.getActivity().getPayControl().calculateDeclineCode(key, SharedUtils.getInstance().getCurrentTransaction(), 6, new PCCalculateDeclineCodeCallback() {
                    @Override
                    public void success(String declineCode, String fullDeclineCode) {
                        FragmentSystem.openCodeFragment(declineCode, fullDeclineCode, -1L,key,status,getMainActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Right);
                    }

                    @Override
                    public void error(PCError error) {
                        MainActivity.getActivity().showSnack(error.getMessage());
                    }
                });
                break;
            }
        }

    }

    /**
     * Pops this screen before opening the error screen, so the error screen takes its place in the
     * stack; the key and the three extra arguments may be null, as in the call from
     * openConfirmCode.
     */
    protected void showError(final PCKey key, final ErrorFragment.ErrorType errorType) {
        FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);
        FragmentSystem.openErrorFragment(key, errorType, null, null, null, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Right);
    }

    @Override
    public boolean close() {
        return false;
    }

    @Override
    public void orientationChanged() {
        txt_transaction_info.setTextAppearance(getContext(), R.style.StyleTxt);
        int left_txt = (int) getResources().getDimension(R.dimen.margin_transaction_side);
        int top_txt = (int) getResources().getDimension(R.dimen.margin_transaction_top);
        int right_txt = (int) getResources().getDimension(R.dimen.margin_transaction_side);
        int bottom_txt = (int) getResources().getDimension(R.dimen.margin_transaction_top);

        txt_transaction_info.setPadding(left_txt, top_txt, right_txt, bottom_txt);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) txt_transaction_info.getLayoutParams();
        layoutParams.gravity = Utils.isLanscape(getResources()) ? Gravity.CENTER : (Gravity.TOP | Gravity.LEFT);
        txt_transaction_info.setLayoutParams(layoutParams);


        //Декорируем кнопку отклонить транзакцию
        TextView decline_txt = findTextViewById(R.id.btn_decline_operation,getView());
        btnTxtOrientationChange(decline_txt, R.style.StyleRedBtnTxt);

        //Декорируем кнопку подтверждения транзакции
        TextView confirm_txt = findTextViewById(R.id.btn_confirm_operation,getView());
        btnTxtOrientationChange(confirm_txt, R.style.StyleBlueBtnTxt);
    }
}
