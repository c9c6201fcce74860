/*
 * Shows a confirmation or decline code taken from the fragment arguments, counts down how long it
 * stays valid, and for online transaction types sends the full code to the server through the
 * PayControl SDK. initInterface reads the arguments, sizes the code text and hands the current
 * transaction to confirmCode or declineCode according to status. Those methods show a progress
 * indicator and send by URL or by push; the callbacks lead to successCode, which opens the info
 * screen, or to errorConfirm, which opens an error screen or shows inline red text. The countdown
 * starts in updateUI from current_time, which each tick updates, so a later restart resumes where
 * the last one stopped.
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

import androidx.core.content.ContextCompat;

import com.altatro.paycontrol.sdk.PCKey;
import com.altatro.paycontrol.sdk.PayControl;
import com.altatro.paycontrol.sdk.Transaction;
import com.altatro.paycontrol.sdk.utils.PCISError;
import com.altatro.paycontrol.sdk.utils.PCISSimpleCallback;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.SharedUtils;
import ru.zaltevio.mydss.utils.Utils;

public class CodeFragment extends CPFragment
{
    /**
     * Code shown on screen; its length picks the text size.
     */
    private String confirmationCode;
    /**
     * Code sent to the server in every confirm and decline request.
     */
    private String fullconfirmationCode;

    /**
     * Key that supplies the code lifetime and the online URLs checked before sending.
     */
    private PCKey pcKey;

    private CountDownTimer timer;
    /**
     * Remaining validity in milliseconds; an argument of -1 means the full MAX_TIME.
     */
    private long current_time;
    /**
     * Full code lifetime in milliseconds, derived from the key in initInterface.
     */
    private long MAX_TIME;

    private TextView txt_code_value;
    private TextView txt_code_time;
    private TextView txt_code_checking;

    private View progress_code_layout;
    private View img_code_error;

    /**
     * Moment initInterface ran, used by successCode to hold the spinner on screen for a minimum
     * time.
     */
    private long time;

    /**
     * Chooses between the confirm and decline wording, requests and error types.
     */
    private ChooseKeyFragment.Status status;
    /**
     * Set by internetError so orientationChanged can restore the red text color.
     */
    private boolean isInternetError;

    @Override
    protected void initInterface(View v, Bundle savedInstanceState)
    {
        time = System.currentTimeMillis();
        // Arguments are read by fixed keys, and all of them must be present: a missing key or a
        // code of null fails on the lines below.
        confirmationCode = getArguments().getString("data");
        current_time = getArguments().getLong("sub_data");
        fullconfirmationCode = getArguments().getString("sub_data_2");
        pcKey = (PCKey) getArguments().getSerializable("sub_data_3");
        // The status arrives as an enum ordinal, so it must be inside the range of Status values.
        status = ChooseKeyFragment.Status.values()[getArguments().getInt("sub_data_4")];
        isInternetError = false;

        txt_code_value = findTextViewById(R.id.txt_code_value, v);
        txt_code_time = findTextViewById(R.id.txt_code_time, v);
        txt_code_checking = findTextViewById(R.id.txt_code_checking, v);

        progress_code_layout = findViewById(R.id.progress_code_layout, v);
        img_code_error = findViewById(R.id.img_code_error, v);

        if (((MainActivity) getActivity()).getThemeHelper().isDefaultTheme())
            findViewById(R.id.progress_code, v, ProgressBar.class).getIndeterminateDrawable().setColorFilter(0xFF22569E, PorterDuff.Mode.SRC_IN);
        else
            findViewById(R.id.progress_code, v, ProgressBar.class).getIndeterminateDrawable().setColorFilter(((MainActivity) getActivity()).getThemeHelper().getCurrentTheme().getProgressColor(), PorterDuff.Mode.SRC_IN);

        // The key gives the lifetime in seconds; for example 60 becomes 60000 ms.
        MAX_TIME = pcKey.getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_HMAC)*1000;

        TextView txt_code_title = findViewById(R.id.txt_code_title, v, TextView.class);
        if (status == ChooseKeyFragment.Status.Confirm)
        {
            txt_code_title.setText(R.string.txt_confirm_code);
            txt_code_checking.setText(R.string.msg_online_checking_confirm);
        }
        else
        {
            txt_code_title.setText(R.string.txt_decline_code);
            txt_code_checking.setText(R.string.msg_online_checking_decline);
        }

        txt_code_value.setText(Utils.getCodeWithSpace(confirmationCode + ""));

        float textSize = getResources().getDimension(R.dimen.size_50);

        // Three size tiers: over 10 characters uses 45% of size_50 and a monospace font, 8 to 10
        // characters uses 83%, and 7 or fewer uses the full size. For example, a 12-character code
        // is drawn at 0.45 times size_50.
        if (confirmationCode.length() > 10)
        {
            txt_code_value.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize*0.45F);
            txt_code_value.setTypeface(Typeface.MONOSPACE);
        }
        else if (confirmationCode.length() > 7)
            txt_code_value.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize*0.83F);
        else txt_code_value.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // The checking text and spinner stay hidden unless a send actually starts in confirmCode
        // or declineCode.
        txt_code_checking.setVisibility(View.INVISIBLE);
        progress_code_layout.setVisibility(View.INVISIBLE);

        if (current_time == -1)
            current_time = MAX_TIME;

        // Whole seconds are shown before the first tick; for example 60000 ms shows 60.
        txt_code_time.setText(String.format(getString(R.string.txt_time_for_confirm), current_time / 1000));

        // The transaction comes from the shared singleton and is dereferenced at once, so it must
        // have been set beforehand.
        Transaction transaction = SharedUtils.getInstance().getCurrentTransaction();

        LogSystem.e(getLogTag(),"userId = "+ transaction.getUserId());
        LogSystem.e(getLogTag(),"systemId = "+ transaction.getSystemId());
        LogSystem.e(getLogTag(),"transactionId = "+ transaction.getTransactionId());
        LogSystem.e(getLogTag(),"type = "+ transaction.getTypeConfirmation());
        LogSystem.e(getLogTag(),"transaction date = "+ transaction.getTransactionText());
        LogSystem.e(getLogTag(),"binary date = "+ transaction.getBinaryData());

        if (status == ChooseKeyFragment.Status.Confirm)
            confirmCode(transaction);
        else
            declineCode(transaction);
    }

    /**
     * Sends the code only when the transaction has an id and its type is OnlineUrl or OnlinePush
     * with the matching URL set on the key. Any other case returns with nothing sent and the
     * spinner left hidden.
     */
    private void confirmCode(Transaction transaction)
    {
        if (transaction.getTransactionId() == null || transaction.getTransactionId().isEmpty())
            return;

        switch (transaction.getTypeConfirmation())
        {
            case OnlineUrl:
                if (pcKey.getOnlineConfirmURL() != null && !pcKey.getOnlineConfirmURL().isEmpty())
                {
                    // The spinner is shown before the asynchronous send so it is visible until a
                    // callback replaces the screen or shows an error.
                    txt_code_checking.setVisibility(View.VISIBLE);
                    progress_code_layout.setVisibility(View.VISIBLE);
                    getPayControl().doSendConfirmationCodeByUrl(pcKey, transaction.getTransactionId(), fullconfirmationCode, null, new PCISSimpleCallback() {
                        @Override
                        public void error(PCISError pcisError)
                        {
                            LogSystem.e("PayControl", "doSendConfirmationCodeByUrl:: " + pcisError.getMessage());
                            errorConfirm(pcKey, pcisError);
                        }

                        @Override
                        public void success()
                        {
                            LogSystem.e("PayControl", "doSendConfirmationCodeByUrl:: success");
                            successCode();
                        }
                    });
                }
                break;
            case OnlinePush:
                if (pcKey.getInteractionExternalURL() != null && !pcKey.getInteractionExternalURL().isEmpty())
                {
                    txt_code_checking.setVisibility(View.VISIBLE);
                    progress_code_layout.setVisibility(View.VISIBLE);
                    getPayControl().doSendConfirmationCodeByPush(pcKey, transaction.getTransactionId(), fullconfirmationCode, null, new PCISSimpleCallback()
                    {
                        @Override
                        public void error(PCISError pcisError)
                        {
                            LogSystem.e("PayControl", "doSendConfirmationCodeByPush:: " + pcisError.getMessage());
                            errorConfirm(pcKey, pcisError);
                        }

                        @Override
                        public void success()
                        {
                            LogSystem.e("PayControl", "doSendConfirmationCodeByPush:: success");
                            successCode();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Mirrors confirmCode with the decline SDK calls, which take no fourth argument, and follows
     * the same id and URL checks.
     */
    private void declineCode(Transaction transaction)
    {
        if (transaction.getTransactionId() == null || transaction.getTransactionId().isEmpty())
            return;

        switch (transaction.getTypeConfirmation())
        {
            case OnlineUrl:
                if (pcKey.getOnlineConfirmURL() != null && !pcKey.getOnlineConfirmURL().isEmpty())
                {
                    txt_code_checking.setVisibility(View.VISIBLE);
                    progress_code_layout.setVisibility(View.VISIBLE);
                    getPayControl().doSendDeclineCodeByUrl(pcKey, transaction.getTransactionId(), fullconfirmationCode, new PCISSimpleCallback()
                    {
                        @Override
                        public void error(PCISError pcisError)
                        {
                            LogSystem.e("PayControl", "doSendDeclineCodeByUrl:: " + pcisError.getMessage());
                            errorConfirm(pcKey, pcisError);
                        }

                        @Override
                        public void success()
                        {
                            LogSystem.e("PayControl", "doSendDeclineCodeByUrl:: success");
                            successCode();
                        }
                    });
                }
                break;
            case OnlinePush:
                if (pcKey.getInteractionExternalURL() != null && !pcKey.getInteractionExternalURL().isEmpty())
                {
                    txt_code_checking.setVisibility(View.VISIBLE);
                    progress_code_layout.setVisibility(View.VISIBLE);
                    getPayControl().doSendDeclineCodeByPush(pcKey, transaction.getTransactionId(), fullconfirmationCode, new PCISSimpleCallback()
                    {
                        @Override
                        public void error(PCISError pcisError)
                        {
                            LogSystem.e("PayControl", "doSendDeclineCodeByPush:: " + pcisError.getMessage());
                            errorConfirm(pcKey, pcisError);
                        }

                        @Override
                        public void success()
                        {
                            LogSystem.e("PayControl", "doSendDeclineCodeByPush:: success");
                            successCode();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Replaces the spinner with the error icon and red message text, and records the state for
     * orientation changes.
     */
    private void internetError(String text)
    {
        isInternetError = true;
        progress_code_layout.setVisibility(View.GONE);

        img_code_error.setVisibility(View.VISIBLE);
        txt_code_checking.setVisibility(View.VISIBLE);
        txt_code_checking.setText(text);
        txt_code_checking.setTextColor(ContextCompat.getColor(getContext(), R.color.color_red));
    }

    /**
     * HTTP 401 opens a full error screen whose type follows the status. Any other failure shows
     * inline text built from the response payload, or a generic connection message when there is
     * no payload.
     */
    public void errorConfirm(PCKey pcKey, PCISError pcisError)
    {
        LogSystem.e(getLogTag(), "errorConfirm");

        if (pcisError.getHTTPCode() == 401) //401
        {
            showError(pcKey, status == ChooseKeyFragment.Status.Confirm ? ErrorFragment.ErrorType.ConfirmCodeError : ErrorFragment.ErrorType.DeclineCodeError);
        }
        else
        {
            if (pcisError.getHTTPPayload() != null && !pcisError.getHTTPPayload().isEmpty())
            {
                // For example, the payload "A\nB\nC" yields "A\nB" after the trailing newline is
                // removed below.
                String[] array = pcisError.getHTTPPayload().split("\n");

                // Show at most the first two lines, each cut to 64 characters
                String result = "";
                for (int i = 0; i < array.length; i++)
                {
                    if (i<2)
                        result += array[i].substring(0, Math.min(array[i].length(), 64)) + "\n";
                    else break;
                }

                // Drops the newline added after the last kept line.
                if (!result.isEmpty())
                    result = result.substring(0, result.length() - 1);

                internetError(String.format(getString(R.string.msg_confirm_error), result));
            }
            else
                internetError(getString(R.string.msg_error_connection_with_code));
        }
    }

    private void showError(PCKey pcKey, ErrorFragment.ErrorType errorType)
    {
        FragmentSystem.openErrorFragment(pcKey, errorType, null, null, null, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Right);
    }

    /**
     * Delays the info screen so the spinner stays up for a moment. If the response came 400 ms
     * after initInterface, it waits 1500 ms; after 2000 ms it opens at once. Either way it never
     * opens earlier than 1.5 s after init.
     */
    public void successCode()
    {
        long diff = System.currentTimeMillis() - time;
        LogSystem.e(getLogTag(), "responce diff = "+diff);

        MainActivity.getActivity().getHandler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                FragmentSystem.openInfoFragment(status, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Right);
            }
        }, diff > 1500 ? 0 : 1500);
    }


    /**
     * Cancels any running timer first so that two timers cannot tick into the same label or both
     * show the expiry dialog. It then counts down in one-second steps.
     */
    private void startTimer(long millis)
    {
        pause();
        timer = new CountDownTimer(millis, 1000)
        {
            public void onTick(long millisUntilFinished)
            {
                // Saving the remaining time lets a later updateUI restart the countdown from here
                // rather than from the start.
                current_time = millisUntilFinished;
                int seconds = (int) millisUntilFinished / 1000;
                txt_code_time.setText(String.format(getString(R.string.txt_time_for_confirm), seconds));
            }

            public void onFinish()
            {
                createCodeExpiredDialog().show();
            }
        };
        timer.start();
    }

    /**
     * The dialog cannot be cancelled; its only button returns to the main fragment.
     */
    private AlertDialog createCodeExpiredDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.txt_timer_expired_title).setCancelable(false).setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                FragmentSystem.openMainFragment(MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Left);
            }
        });
        return builder.create();
    }

    @Override
    protected void setAttr()
    {
        setFragmentLayoutId(R.layout.layout_code);
        setLogTag(CodeFragment.class.getSimpleName());
    }

    /**
     * No views on this screen are routed through click.
     */
    @Override
    protected void click(View v)
    {
    }

    /**
     * Runs each time the screen is shown; it restarts the countdown from the saved remaining time.
     */
    @Override
    public void updateUI()
    {
        getMainActivity().showToolbarShadow(View.INVISIBLE);
        getMainActivity().backBtn(true, R.drawable.ic_close);
        getMainActivity().visibilityToolbar(View.VISIBLE);
        getMainActivity().setTitle("");
        getMainActivity().backgroundColorToolbar(this);
        startTimer(current_time);
    }

    /**
     * Stops the countdown; current_time keeps the last ticked value for the next restart.
     */
    @Override
    protected void pause()
    {
        if (timer != null)
        {
            timer.cancel();
        }
    }

    /**
     * Closing always opens the main fragment with the left animation.
     */
    @Override
    public boolean close()
    {
        FragmentSystem.openMainFragment(MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Left);
        return true;
    }

    /**
     * Reapplies orientation-dependent dimensions, styles and images to the already inflated views.
     */
    @Override
    public void orientationChanged()
    {
        findViewById(R.id.layout_code_main, getView()).setPadding((int)getResources().getDimension(R.dimen.margin_input_layouts_side), (int)getResources().getDimension(R.dimen.margin_code_layout_top), (int)getResources().getDimension(R.dimen.margin_input_layouts_side), 0);

        findViewById(R.id.txt_code_title, getView(), TextView.class).setTextAppearance(getContext(), R.style.StyleTxtCodeTxt);

        txt_code_value.setTextAppearance(getContext(), R.style.StyleTxtCodeValue);
        setMargin(txt_code_value, 0, (int)getResources().getDimension(R.dimen.margin_code_value_top), 0, 0);

        txt_code_time.setTextAppearance(getContext(), R.style.StyleTxtCodeTimeTxt);
        setMargin(txt_code_time, 0, (int)getResources().getDimension(R.dimen.default_margin_8), 0, 0);

        ImageView img_code_time = findImageViewById(R.id.img_code_time, getView());
        img_code_time.setImageResource(R.drawable.ic_clock);
        setMargin(img_code_time, 0, (int)getResources().getDimension(R.dimen.margin_code_time_top), 0, 0);

        findViewById(R.id.layout_code_error, getView()).setPadding((int)getResources().getDimension(R.dimen.margin_code_layout_side), 0, (int)getResources().getDimension(R.dimen.margin_code_layout_side), (int)getResources().getDimension(R.dimen.margin_code_layout_bottom));

        findImageViewById(R.id.img_code_error_progress, getView()).setImageResource(R.drawable.ic_key_red_small);

        ImageView error = findImageViewById(R.id.img_code_error, getView());
        error.setImageResource(R.drawable.ic_info_red);
        setMargin(error, 0, (int)getResources().getDimension(R.dimen.margin_view_code_img_error_top), 0, 0);

        txt_code_checking.setTextAppearance(getContext(), R.style.StyleTxtLoaderDescription);
        setMargin(txt_code_checking, 0, (int)getResources().getDimension(R.dimen.margin_view_code_description_top), 0, 0);

        // The text appearance applied above can replace the red color set by internetError, so it
        // is set again here.
        if (isInternetError)
            txt_code_checking.setTextColor(ContextCompat.getColor(getContext(), R.color.color_red));
    }
}
