/*
 * Takes a Transaction from "data" and a PCKey from "sub_data", shows the text and, when binary
 * data is present, opens the PDF viewer after layout. Confirm and decline both go through process:
 * with an unlocked key a worker thread asks the PayControl SDK for the code, and a shared callback
 * hands it on the UI thread to the parent's doConfirm or doDecline; a locked key goes to the
 * parent's enterPassword. An error shows a snack and enables the buttons again, and destroying the
 * view closes the viewer.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.altatro.paycontrol.sdk.PCKey;
import com.altatro.paycontrol.sdk.Transaction;
import com.altatro.paycontrol.sdk.utils.PCCalculateConfirmationCodeCallback;
import com.altatro.paycontrol.sdk.utils.PCCalculateDeclineCodeCallback;
import com.altatro.paycontrol.sdk.utils.PCError;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.dialogs.PdfViewFragment;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.Utils;

/**
 * Shows one operation inside the confirmation flow: its text, or its PDF full screen, with
 * confirm and decline buttons.
 */
public class ViewTransactionFragment extends CPFragment {

    private Transaction transaction;
    private PCKey key;

    private TextView txt_transaction_info;
    private AppCompatTextView btn_confirm_operation, btn_decline_operation;

    /**
     * The full-screen PDF viewer; null until the PDF is first shown.
     */
    private PdfViewFragment pdfViewFragment;

    @Override
    protected void initInterface(View view, Bundle savedInstanceState) {
        // Both are read again from the fragment's arguments whenever the view is built.
        transaction = (Transaction) getArguments().getSerializable("data");
        key = (PCKey) getArguments().getSerializable("sub_data");

        txt_transaction_info = findViewById(R.id.txt_transaction_info, view, TextView.class);
        // Lets a long operation text scroll inside the view.
        txt_transaction_info.setMovementMethod(new ScrollingMovementMethod());
        txt_transaction_info.setText(transaction.getTransactionText());

        btn_confirm_operation = findViewById(R.id.btn_confirm_operation, view, AppCompatTextView.class);
        btn_confirm_operation.setOnClickListener(this);
        btn_decline_operation = findViewById(R.id.btn_decline_operation, view, AppCompatTextView.class);
        btn_decline_operation.setOnClickListener(this);

        if (hasPdf()) {
            // Posted so the dialog is shown once this fragment's own transaction has finished.
            view.post(new Runnable() {
                @Override
                public void run() {
                    // isAdded guards against a fragment removed before the post ran.
                    if (isAdded()) showFullScreen();
                }
            });
        }
    }

    private boolean hasPdf() {
        // Empty binary data counts as no PDF, as does null.
        return transaction.getBinaryData() != null && !transaction.getBinaryData().isEmpty();
    }

    private void showFullScreen() {
        // Keeps a second viewer from stacking over a visible one.
        if (isFullScreen()) return;

        pdfViewFragment = new PdfViewFragment();
        pdfViewFragment.setCancelable(true);
        pdfViewFragment.setTransaction(transaction);
        // Shown through the activity's fragment manager rather than a child manager, so it is not
        // removed together with this fragment; onDestroyView closes it.
        pdfViewFragment.show(MainActivity.getActivity().getSupportFragmentManager(), "PdfViewFragment");
    }

    public boolean isFullScreen() {
        // A viewer the user has dismissed but that is still referenced counts as not full screen,
        // as its dialog is no longer showing.
        return pdfViewFragment != null && pdfViewFragment.getDialog() != null
                && pdfViewFragment.getDialog().isShowing();
    }

    public void closeFullScreen() {
        if (pdfViewFragment != null) {
            // State loss is allowed because this also runs from onDestroyView, which may come
            // after the state is saved.
            pdfViewFragment.dismissAllowingStateLoss();
            pdfViewFragment = null;
        }
    }

    /**
     * With an unlocked key the code is computed here; otherwise the parent asks for the password
     * first and ViewEnterPwdFragment computes it.
     */
    private void process(boolean isConfirm) {
        // Disabled before any work so a second tap cannot start a second code; codeError or the
        // next updateUI enables them again.
        enableButtons(false, btn_confirm_operation, btn_decline_operation);

        if (key.hasValidHandle()) {
            computeCode(isConfirm);
        } else {
            FragmentSystem.getConfirmTransactionsFragment().enterPassword(key, transaction, isConfirm);
        }
    }

    private void codeError(final PCError pcError) {
        // SDK errors arrive on the worker thread, so the views are touched on the UI thread.
        MainActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes the loader that computeCode shows for a PDF.
                MainActivity.getActivity().dismissDialog();
                MainActivity.getActivity().showSnack(pcError.getMessage());
                // The fragment may have been removed while the code was computed.
                if (isAdded()) enableButtons(true, btn_confirm_operation, btn_decline_operation);
            }
        });
    }

    /**
     * Same as ViewEnterPwdFragment: the code is computed on a worker thread, with a loader when the
     * operation carries a PDF, and handed to the parent on the UI thread.
     */
    private void computeCode(final boolean isConfirm) {
        if (hasPdf())
            MainActivity.getActivity().showDialog(getString(isConfirm ? R.string.msg_loader_confirm_for_pdf
                    : R.string.msg_loader_decline_for_pdf));

        // One callback object serves both SDK calls; isConfirm decides which parent method gets
        // the code.
        final CodeCallback callback = new CodeCallback(isConfirm);
        // A new thread per tap keeps the SDK call off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isConfirm)
                    MainActivity.getActivity().getPayControl().calculateConfirmationCode(key, transaction, 6, callback);
                else
                    MainActivity.getActivity().getPayControl().calculateDeclineCode(key, transaction, 6, callback);
            }
        }).start();
    }

    private class CodeCallback implements PCCalculateConfirmationCodeCallback, PCCalculateDeclineCodeCallback {
        private final boolean isConfirm;

        CodeCallback(boolean isConfirm) {
            this.isConfirm = isConfirm;
        }

        @Override
        public void success(final String code, final String fullCode) {
            MainActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Passes both the code and the full code on to the parent.
                    if (isConfirm)
                        FragmentSystem.getConfirmTransactionsFragment().doConfirm(transaction, key, code, fullCode);
                    else
                        FragmentSystem.getConfirmTransactionsFragment().doDecline(transaction, key, code, fullCode);
                }
            });
        }

        @Override
        public void error(PCError pcError) {
            codeError(pcError);
        }
    }

    @Override
    public void onDestroyView() {
        // The viewer belongs to this operation and must not outlive it.
        closeFullScreen();
        super.onDestroyView();
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_view_transaction);
        setLogTag(ViewTransactionFragment.class.getSimpleName());
    }

    @Override
    public void updateUI() {
        // The parent sets the "operation i of n" title while this screen is shown.
        getMainActivity().showToolbarShadow(View.VISIBLE);
        getMainActivity().visibilityToolbar(View.VISIBLE);

        // Re-enables the buttons that process disabled, when the screen is shown again.
        enableButtons(true, btn_confirm_operation, btn_decline_operation);
    }

    @Override
    protected void pause() {

    }

    @Override
    public boolean close() {
        // Delegates to the parent, as ViewErrorFragment does.
        return FragmentSystem.getConfirmTransactionsFragment().close();
    }

    @Override
    protected void click(View v) {
        if (v.getId() == R.id.btn_confirm_operation) {
            process(true);
        } else if (v.getId() == R.id.btn_decline_operation) {
            process(false);
        }
    }

    @Override
    public void orientationChanged() {
        // Reapplies style and paddings from the resources for the new orientation.
        txt_transaction_info.setTextAppearance(getContext(), R.style.StyleTxt);
        int side = (int) getResources().getDimension(R.dimen.margin_transaction_side);
        int top = (int) getResources().getDimension(R.dimen.margin_transaction_top);
        txt_transaction_info.setPadding(side, top, side, top);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) txt_transaction_info.getLayoutParams();
        // Landscape centres the text; portrait puts it top left.
        layoutParams.gravity = Utils.isLanscape(getResources()) ? Gravity.CENTER : (Gravity.TOP | Gravity.LEFT);
        txt_transaction_info.setLayoutParams(layoutParams);

        btnTxtOrientationChange(btn_decline_operation, R.style.StyleRedBtnTxt);
        btnTxtOrientationChange(btn_confirm_operation, R.style.StyleBlueBtnTxt);

        // The viewer is told only while it is visible.
        if (isFullScreen()) pdfViewFragment.orientationChanged();
    }
}
