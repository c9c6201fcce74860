/*
 * Shows a success screen after a transaction has been confirmed or declined. initInterface reads a
 * ChooseKeyFragment.Status ordinal from the "data" argument and picks the matching message. The
 * complete button hands off to FragmentSystem.keyDown, while close opens the main screen.
 * orientationChanged reapplies padding, the image, margins and styles.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;

public class InfoFragment extends CPFragment {
    /**
     * Read once from the arguments; only Confirm and Decline change the message text.
     */
    private ChooseKeyFragment.Status status;

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_info);
        setLogTag(InfoFragment.class.getSimpleName());
    }

    @Override
    public void updateUI() {
        getMainActivity().showToolbarShadow(View.INVISIBLE);
        // The toolbar and its shadow are hidden so the screen stands alone.
        getMainActivity().visibilityToolbar(View.INVISIBLE);
    }

    @Override
    public boolean close() {
        // Back always leads to the main screen, and returning true reports it as handled.
        FragmentSystem.openMainFragment(MainActivity.getActivity().getSupportFragmentManager()
                , FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Left);
        return true;
    }

    @Override
    protected void pause() {

    }

    @Override
    protected void click(View v) {
        // Only the complete button is registered; it goes through FragmentSystem.keyDown rather
        // than opening a screen directly.
        if (v.getId() == R.id.btn_complete)
            FragmentSystem.keyDown();
    }

    @Override
    protected void initInterface(View mainView, Bundle bundle) {
        // The int must be a valid Status ordinal, or values()[...] throws.
        status = ChooseKeyFragment.Status.values()[getArguments().getInt("data")];
        LogSystem.e(getLogTag(), "status = " + status);

        addOnClickById(R.id.btn_complete, mainView, this);

        // Any other status leaves the text defined in the layout.
        switch (status) {
            case Confirm:
                findTextViewById(R.id.txt_info, mainView).setText(R.string.msg_transaction_confirm_success);
                break;
            case Decline:
                findTextViewById(R.id.txt_info, mainView).setText(R.string.msg_transaction_decline_success);
                break;
        }
    }

    @Override
    public void orientationChanged() {
        // Resource sizes are read again on each orientation change, and the float values are
        // truncated to whole pixels.
        int sidePaddings = (int) getResources().getDimension(R.dimen.padding_error_layout_side);
        findViewById(R.id.layout_info_content, getView())
            .setPadding(sidePaddings, 0, sidePaddings, 0);

        ImageView img = findImageViewById(R.id.img_info_logo, getView());
        img.setImageResource(R.drawable.img_key_ok);
        int topMarginMedium = (int) getResources().getDimension(R.dimen.margin_add_key_img_top);
        setMargin(img, 0, topMarginMedium, 0, 0);

        TextView title = findTextViewById(R.id.txt_info, getView());
        title.setTextAppearance(getContext(), R.style.StyleTxtViewTitle);

        AppCompatTextView complete = findViewById(R.id.btn_complete, getView(), AppCompatTextView.class);
        btnOrientationChange(complete, R.style.StyleBlueBtn, true);
    }
}
