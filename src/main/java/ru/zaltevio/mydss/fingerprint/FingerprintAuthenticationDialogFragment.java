/*
 * Ties a fingerprint scan to the time the dialog is visible: onResume starts authenticate with a
 * fresh CancellationSignal and onPause cancels it. The cancellationSignal field is set only while
 * a scan runs, which keeps a second resume from starting another. setCryptoObject and setTitle
 * must be called before showing, and the host activity must be a FingerprintHelperActivity, as
 * getActivity is cast to it.
 */
package ru.zaltevio.mydss.fingerprint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.FingerprintHelperActivity;
import ru.zaltevio.mydss.utils.LogSystem;

/**
 * Asks for a fingerprint while shown. Success hands the unlocked CryptoObject to the host
 * FingerprintHelperActivity; an error ends with its fingerprintError. A not recognised finger
 * may simply try again; cancelling by the user reports nothing.
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment {
    private static final String TAG = "FingerprintDialog";

    private FingerprintManager.CryptoObject cryptoObject;
    private String title;
    private CancellationSignal cancellationSignal;

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing removes the fragment through onPause, which cancels the scan;
                        // the host is told nothing.
                        dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        startListening();
    }

    @Override
    public void onPause() {
        stopListening();
        super.onPause();
    }

    private void startListening() {
        FingerprintManager manager = ((FingerprintHelperActivity) getActivity()).getFingerprintManager();
        // Without a manager no scan starts and only the Cancel button ends the dialog.
        if (manager == null || cancellationSignal != null)
            return;
        // Kept in a final local so each callback checks its own session, not whatever the field
        // holds later.
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        // With a null handler the callbacks arrive on the main looper.
        manager.authenticate(cryptoObject, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                // Read before dismissing, since the fragment may be detached afterwards and
                // getActivity return null.
                FingerprintHelperActivity activity = (FingerprintHelperActivity) getActivity();
                // Cleared before dismissing so the onPause this causes does not cancel a session
                // that has already ended.
                cancellationSignal = null;
                // Allows state loss because the result may arrive after the host has saved its
                // state.
                dismissAllowingStateLoss();
                if (activity != null)
                    activity.onFingerprintSuccess(result.getCryptoObject());
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // A cancel of our own (pause, cancel button) also arrives here.
                if (signal.isCanceled())
                    return;
                LogSystem.e(TAG, "onAuthenticationError: " + errorCode + " " + errString);
                FingerprintHelperActivity activity = (FingerprintHelperActivity) getActivity();
                cancellationSignal = null;
                dismissAllowingStateLoss();
                if (activity != null)
                    activity.fingerprintError();
            }
        }, null);
    }

    private void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
