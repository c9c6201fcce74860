/*
 * Displays a transaction's confirmation or decline code and counts down the time left to use it.
 * initInterface reads the code, the remaining time, the key, the transaction, any earlier error
 * and the Confirm/Decline status from the arguments. It then sizes the code text by its length and
 * decides whether the continue button or a checking notice is shown. updateUI restarts the
 * countdown from current_time, which every tick overwrites, so coming back after pause resumes
 * from the last tick rather than the full interval. The continue button, a 401 error and the
 * expiry dialog all hand control back to the confirm-transactions fragment from FragmentSystem.
 */
package ru.zaltevio.mydss.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.altatro.paycontrol.sdk.PCKey;
import com.altatro.paycontrol.sdk.PayControl;
import com.altatro.paycontrol.sdk.Transaction;
import com.altatro.paycontrol.sdk.utils.PCISError;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.Utils;

/**
 * Shows the confirmation or decline code with its expiration timer
 */
public class ViewCodeFragment extends CPFragment {

    private Transaction transaction;

    private String confirmationCode;

    private View layout_continue, progress_code_layout, img_code_error;
    private TextView txt_code_checking, txt_code_time;
    private AppCompatTextView btn_confirm_next;

    private TextView txt_code_value;

    /**
     * current_time is the remaining time in milliseconds; the argument value -1 means the full
     * MAX_TIME.
     */
    private long time, current_time;
    /**
     * Set by internetError so that orientationChanged can reapply the red text colour after
     * resetting the text appearance.
     */
    private boolean isInternetError;

    private PCISError error;

    private CountDownTimer timer;
    /**
     * The key's HMAC code lifetime converted to milliseconds, the unit used by CountDownTimer and
     * current_time; an interval of 120 becomes 120000.
     */
    private long MAX_TIME;

    private PCKey pcKey;

    private ChooseKeyFragment.Status status;

    @Override
    protected void initInterface(View view, Bundle savedInstanceState) {
        time = System.currentTimeMillis();
        isInternetError = false;

        confirmationCode = getArguments().getString("data");
        current_time = getArguments().getLong("sub_data");
        pcKey = (PCKey) getArguments().getSerializable("sub_data_3");
        transaction = (Transaction) getArguments().getSerializable("sub_data_4");
        error = (PCISError) getArguments().getSerializable("sub_data_2");
        // The status arrives as an ordinal int and is mapped back through values(); an int outside
        // the enum's range throws ArrayIndexOutOfBoundsException.
        status = ChooseKeyFragment.Status.values()[getArguments().getInt("sub_data_5")];

        MAX_TIME = pcKey.getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_HMAC) * 1000;

        layout_continue = findViewById(R.id.layout_continue, view);
        btn_confirm_next = findViewById(R.id.btn_continue, view, AppCompatTextView.class);
        btn_confirm_next.setOnClickListener(this);

        // Continue starts hidden. It is shown only when the transaction id is missing, for Offline
        // confirmation, or after internetError.
        layout_continue.setVisibility(View.GONE);

        TextView txt_code_title = findViewById(R.id.txt_code_title, view, TextView.class);
        if (status == ChooseKeyFragment.Status.Confirm) {
            txt_code_title.setText(R.string.txt_confirm_code);
        } else {
            txt_code_title.setText(R.string.txt_decline_code);
        }

        txt_code_value = findTextViewById(R.id.txt_code_value, view);
        txt_code_time = findTextViewById(R.id.txt_code_time, view);

        txt_code_checking = findTextViewById(R.id.txt_code_checking, view);
        progress_code_layout = findViewById(R.id.progress_code_layout, view);
        img_code_error = findViewById(R.id.img_code_error, view);

        // The default theme tints the spinner with a fixed colour; other themes use the current
        // theme's progress colour.
        if (((MainActivity) getActivity()).getThemeHelper().isDefaultTheme()) {
            findViewById(R.id.progress_code, view, ProgressBar.class).getIndeterminateDrawable()
                    .setColorFilter(-14526818,
                            android.graphics.PorterDuff.Mode.SRC_IN);
        } else {
            findViewById(R.id.progress_code, view, ProgressBar.class).getIndeterminateDrawable()
                    .setColorFilter(((MainActivity) getActivity()).getThemeHelper().getCurrentTheme().getProgressColor(),
                            android.graphics.PorterDuff.Mode.SRC_IN);
        }

        txt_code_value.setText(Utils.getCodeWithSpace("" + confirmationCode));

        float textsize = getResources().getDimension(R.dimen.size_50);

        // getDimension returns pixels, hence COMPLEX_UNIT_PX. Lengths are checked on the
        // unformatted code: 12 characters gives 0.45 of size_50 plus monospace, 8 gives 0.83, and
        // 6 gives the full size.
        if (confirmationCode.length() > 10) {
            txt_code_value.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize * 0.45f);
            txt_code_value.setTypeface(Typeface.MONOSPACE);
        } else if (confirmationCode.length() > 7){
            txt_code_value.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize * 0.83f);
        } else {
            txt_code_value.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
        }

        // INVISIBLE rather than GONE keeps the notice's space in the layout; it becomes visible
        // only for online types with a configured URL or after an error.
        txt_code_checking.setVisibility(View.INVISIBLE);

        // With a MAX_TIME of 60000 and the -1 argument, the label shows 60 until the first tick
        // replaces it.
        if (current_time == -1) current_time = MAX_TIME;
        txt_code_time.setText(String.format(getString(R.string.txt_time_for_confirm), current_time / 1000));

        // Without a transaction id there is nothing to check online, so continue is shown and the
        // type-specific setup below is skipped.
        if (transaction.getTransactionId() == null || transaction.getTransactionId().isEmpty()) {
            layout_continue.setVisibility(View.VISIBLE);
            return;
        }

        // OnlinePush shows the checking notice only if the key has an interaction URL, and
        // OnlineUrl only if it has an online confirm URL. Both then report any error passed in.
        // Offline simply offers continue.
        switch (transaction.getTypeConfirmation()){
            case OnlinePush: {
                if (pcKey.getInteractionExternalURL() != null && !pcKey.getInteractionExternalURL().isEmpty())
                        txt_code_checking.setVisibility(View.VISIBLE);

                if (error != null) errorConfirm(error);

                break;
            }
            case OnlineUrl: {
                if (pcKey.getOnlineConfirmURL() != null && !pcKey.getOnlineConfirmURL().isEmpty())
                    txt_code_checking.setVisibility(View.VISIBLE);

                if (error != null) errorConfirm(error);

                break;
            }
            case Offline: layout_continue.setVisibility(View.VISIBLE); break;
        }


    }

    /**
     * Replaces the progress spinner with the error icon, shows the message in red and reveals
     * continue so the user can still go on.
     */
    private void internetError(String text){
        isInternetError = true;
        progress_code_layout.setVisibility(View.GONE);
        img_code_error.setVisibility(View.VISIBLE);
        txt_code_checking.setVisibility(View.VISIBLE);
        txt_code_checking.setText(text);
        txt_code_checking.setTextColor(ContextCompat.getColor(getContext(), R.color.color_red));

        layout_continue.setVisibility(View.VISIBLE);
    }

    /**
     * A 401 leaves this screen for the confirm fragment's auth-error view. Any other error is
     * formatted into msg_confirm_error and shown in place by internetError.
     */
    public void errorConfirm(PCISError error) {
        if (error.getHTTPCode() == 401){
            FragmentSystem.getConfirmTransactionsFragment().errorRequest(ViewErrorFragment.ErrorType.AuthError,
                    getString(R.string.msg_error_server_hint), getString(R.string.msg_error_auth_code));
        } else {
            // error type 3 carries the server's HTTP payload
            internetError(String.format(getString(R.string.msg_confirm_error),
                    error.getType() == 3 ?
                    error.getHTTPPayload() : error.getMessage()));
        }
    }

    /**
     * pause cancels any running timer first, so two timers never update the label at once. Ticks
     * arrive about every 1000 ms, and onFinish shows the expiry dialog.
     */
    private void startTimer(long millis) {
        pause();

        timer = new CountDownTimer(millis, 1000) {
            public void onTick(long millisUntilFinished) {
                current_time = millisUntilFinished;
                // Integer division drops the fraction, so 59500 ms shows as 59 seconds.
                int seconds = (int) millisUntilFinished / 1000;
                txt_code_time.setText(String.format(getString(R.string.txt_time_for_confirm), seconds));
            }

            public void onFinish() {
                createCodeExpiredDialog().show();
            }
        }.start();
    }

    /**
     * The dialog cannot be cancelled, so the close button is the only way out, and it leads to the
     * same confirmTransactions call as the continue button.
     */
    private AlertDialog createCodeExpiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.txt_timer_expired_title)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        FragmentSystem.getConfirmTransactionsFragment().confirmTransactions();
                    }
                });

        return builder.create();
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_view_code);
        setLogTag(ViewCodeFragment.class.getSimpleName());
    }

    @Override
    public void updateUI() {
        getMainActivity().showToolbarShadow(View.INVISIBLE);
        getMainActivity().visibilityToolbar(View.INVISIBLE);

        // Re-enables the button that click disabled and resumes the countdown from the last
        // remaining time.
        enableButtons(true, btn_confirm_next);
        startTimer(current_time);
    }

    @Override
    protected void pause() {
        // Cancelling leaves current_time at its last tick value, so updateUI can resume from
        // there.
        if (timer != null) timer.cancel();
    }

    @Override
    public boolean close() {
        return FragmentSystem.getConfirmTransactionsFragment().close();
    }

    @Override
    protected void click(View v) {
        if (v.getId() == R.id.btn_continue) {
            // Disabling the button stops repeated taps from calling confirmTransactions again
            // before updateUI runs.
            enableButtons(false, btn_confirm_next);

            FragmentSystem.getConfirmTransactionsFragment().confirmTransactions();
        }
    }

    @Override
    public void orientationChanged() {
        // Reapplies dimension values and styles from resources, which can differ by orientation,
        // to each part of the layout.
        findViewById(R.id.layout_code_main, getView()).setPadding((int) getResources().getDimension(R.dimen.margin_input_layouts_side),
                (int) getResources().getDimension(R.dimen.margin_code_layout_top),
                (int) getResources().getDimension(R.dimen.margin_input_layouts_side), 0);

        // setTextAppearance also resets the text colour, which is why the red error colour is
        // reapplied further down.
        findViewById(R.id.txt_code_title, getView(), TextView.class).setTextAppearance(getContext(), R.style.StyleTxtCodeTxt);

        txt_code_value.setTextAppearance(getContext(), R.style.StyleTxtCodeValue);
        setMargin(txt_code_value, 0, (int) getResources().getDimension(R.dimen.margin_code_value_top), 0, 0);

        txt_code_time.setTextAppearance(getContext(), R.style.StyleTxtCodeTimeTxt);
        setMargin(txt_code_time, 0, (int) getResources().getDimension(R.dimen.default_margin_8), 0, 0);

        ImageView img_code_time = findImageViewById(R.id.img_code_time, getView());
            img_code_time.setImageResource(R.drawable.ic_clock);
            setMargin(img_code_time, 0, (int) getResources().getDimension(R.dimen.margin_code_time_top), 0, 0);

        findViewById(R.id.layout_code_error, getView()).setPadding((int) getResources().getDimension(R.dimen.margin_code_layout_side), 0,
                (int) getResources().getDimension(R.dimen.margin_code_layout_side), 0);

        ImageView img_code_error_progress = findImageViewById(R.id.img_code_error_progress, getView());
            img_code_error_progress.setImageResource(R.drawable.ic_key_red_small);

        ImageView img_code_error = findImageViewById(R.id.img_code_error, getView());
            img_code_error.setImageResource(R.drawable.ic_info_red);
            setMargin(img_code_error, 0, (int) getResources().getDimension(R.dimen.margin_view_code_img_error_top), 0, 0);

        txt_code_checking.setTextAppearance(getContext(), R.style.StyleTxtLoaderDescription);
        setMargin(txt_code_checking, 0, (int) getResources().getDimension(R.dimen.margin_view_code_description_top), 0, 0);

        // Only after internetError; otherwise the style's colour stays.
        if (isInternetError) txt_code_checking.setTextColor(ContextCompat.getColor(getContext(), R.color.color_red));

        btnOrientationChange(btn_confirm_next, R.style.StyleBlueBtn, true);
    }


}
