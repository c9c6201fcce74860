/*
 * Reads its type by ordinal from "data", the title from "sub_data" and the message from
 * "sub_data_2", then shows an OK or error picture and one button. Each tap is routed to
 * ConfirmTransactionsFragment by type: Success calls confirmTransactions, Error, AuthError and
 * QRScan call nextKey, and Info closes. close also delegates to the parent's close, and
 * orientationChanged reapplies sizes and styles.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;


import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;

/**
 * Result or error screen inside the confirmation flow. Its one button carries the queue on:
 * the next operation, the next key, or back to the main screen.
 */
public class ViewErrorFragment extends CPFragment {

    /**
     * Passed by ordinal under "data".
     */
    public enum ErrorType {
        /**
         * Order matters: an ordinal such as 3 means Success, so inserting or reordering constants
         * changes what callers pass.
         */
        Info, Error, AuthError, Success, QRScan
    }

    private ErrorType errorType;

    private ImageView img_view_error;
    private TextView txt_view_error_title, txt_view_error_message;
    private AppCompatTextView btn_view_error;

    @Override
    protected void initInterface(View view, Bundle savedInstanceState) {
        // A missing "data" gives getInt's default 0, which is Info.
        errorType = ErrorType.values()[getArguments().getInt("data")];
        String title = getArguments().getString("sub_data");
        String message = getArguments().getString("sub_data_2");
        LogSystem.e(getLogTag(), "errorType = " + errorType);

        img_view_error = findImageViewById(R.id.img_view_error, view);
        txt_view_error_title = findTextViewById(R.id.txt_view_error_title, view);
        txt_view_error_message = findTextViewById(R.id.txt_view_error_message, view);
        btn_view_error = findViewById(R.id.btn_view_error, view, AppCompatTextView.class);
        btn_view_error.setOnClickListener(this);

        txt_view_error_title.setText(title);
        // GONE removes the message's space, so the layout closes up under the title.
        if (message == null || message.isEmpty()) {
            txt_view_error_message.setVisibility(View.GONE);
        } else {
            txt_view_error_message.setText(message);
        }

        setImage();
        // Info is the only type whose button reads Close; the other four read Next.
        btn_view_error.setText(errorType == ErrorType.Info ? R.string.btn_close : R.string.btn_next);
    }

    private boolean isGood() {
        // Info and Success get the OK picture; Error, AuthError and QRScan get the error one.
        return errorType == ErrorType.Info || errorType == ErrorType.Success;
    }

    /**
     * The tag lets a theme's image skin replace the picture.
     */
    private void setImage() {
        img_view_error.setImageResource(isGood() ? R.drawable.img_key_ok : R.drawable.img_key_error);
        img_view_error.setTag(isGood() ? "_img_key_ok" : "_img_key_error");
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_view_error);
        setLogTag(ViewErrorFragment.class.getSimpleName());
    }

    @Override
    public void updateUI() {
        getMainActivity().showToolbarShadow(View.INVISIBLE);
        getMainActivity().visibilityToolbar(View.INVISIBLE);

        // Re-enabled each time the screen is shown, since a tap disables it.
        enableButtons(true, btn_view_error);
    }

    @Override
    protected void pause() {

    }

    @Override
    public boolean close() {
        // Delegates to the parent, so this screen closes the way the confirmation flow does.
        return FragmentSystem.getConfirmTransactionsFragment().close();
    }

    @Override
    protected void click(View v) {
        if (v.getId() == R.id.btn_view_error) {
            // Disabled first, so a double tap cannot move the queue twice.
            enableButtons(false, btn_view_error);

            switch (errorType) {
                case Success:
                    FragmentSystem.getConfirmTransactionsFragment().confirmTransactions();
                    break;
                case Error:
                case AuthError:
                case QRScan:
                    FragmentSystem.getConfirmTransactionsFragment().nextKey();
                    break;
                case Info:
                    close();
                    break;
            }
        }
    }

    @Override
    public void orientationChanged() {
        int sidePaddings = (int) getResources().getDimension(R.dimen.padding_error_layout_side);
        findViewById(R.id.layout_view_error_content, getView())
                .setPadding(sidePaddings, 0, sidePaddings, 0);

        // The picture and its tag are set again together with the sizes, so they follow the
        // current resources.
        setImage();
        setMargin(img_view_error, 0, (int) getResources().getDimension(R.dimen.margin_add_key_img_top), 0, 0);

        // Each text view gets its style again, then its top margin from the dimension resources.
        txt_view_error_title.setTextAppearance(getContext(), R.style.StyleTxtViewTitle);
        setMargin(txt_view_error_title, 0, (int) getResources().getDimension(R.dimen.margin_error_title_top), 0, 0);
        txt_view_error_message.setTextAppearance(getContext(), R.style.StyleTxtErrorDescription);
        setMargin(txt_view_error_message, 0, (int) getResources().getDimension(R.dimen.margin_error_description_top), 0, 0);

        btnOrientationChange(btn_view_error, R.style.StyleBlueBtn, true);
    }
}
