/*
 * Shows a progress view with a title, a description and a close button. The title and message are
 * set through setTitle and setMsg before showing. initInterface applies them, colours the spinner
 * by theme in the same way as the plain loader, and then hands the root view and the current
 * fragment to the theme helper. updateTitle and updateMsg change the texts afterwards, and a press
 * on the close button dismisses the dialog through click.
 */
package ru.zaltevio.mydss.dialogs;

import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ru.zaltevio.mydss.MyApplication;
import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.fragments.CPFragment;
import ru.zaltevio.mydss.utils.FragmentSystem;

public class LoaderViewFragment extends CPDialogFragment {
    private ImageView btn_close, img_progress_key;
    private TextView loader_title, loader_description;
    private String msg;
    private String title;
    private LinearLayout layout_progress_content;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    protected void initInterface(View rootView) {
        // This fragment is handed over as the close button's touch handler, so presses there go
        // through onTouch's press feedback and then into click.
        CPFragment.addOnTouchById(R.id.btn_close, rootView, this);
        img_progress_key = findViewById(R.id.img_progress_key, rootView, ImageView.class);
        btn_close = findViewById(R.id.btn_close, rootView, ImageView.class);
        layout_progress_content = findViewById(R.id.layout_progress_content, rootView, LinearLayout.class);
        loader_title = findViewById(R.id.loader_title, rootView, TextView.class);
        loader_description = findViewById(R.id.loader_description, rootView, TextView.class);
        loader_title.setText(title);
        loader_description.setText(msg);
        // The default theme gets a fixed colour value; any other theme gets its own progress
        // colour.
        if (((MainActivity) getActivity()).getThemeHelper().isDefaultTheme()) {
            findViewById(R.id.loader_progress, rootView, ProgressBar.class).getIndeterminateDrawable().setColorFilter(-14526818, PorterDuff.Mode.SRC_IN);
        } else {
            findViewById(R.id.loader_progress, rootView, ProgressBar.class).getIndeterminateDrawable().setColorFilter(((MainActivity) getActivity()).getThemeHelper().getCurrentTheme().getProgressColor(), PorterDuff.Mode.SRC_IN);
        }
        applyTheme(rootView);
    }

    /**
     * The fragment passed to the theme helper is whatever FragmentSystem reports as current, not
     * necessarily this dialog.
     */
    public void applyTheme(View rootView) {
        MyApplication.getApplication().getThemeHelper().applyTheme(FragmentSystem.getCurrentFragment(), (ViewGroup) rootView, null, false, true);
    }

    public void updateTitle(String title) {
        // Like updateMsg, this leaves the title field unchanged and does nothing while the view is
        // not yet built.
        if (loader_title != null)
            loader_title.setText(title);
    }

    public void updateMsg(String msg) {
        if (loader_description != null)
            loader_description.setText(msg);
    }

    @Override
    protected void setAttr() {
        this.setFragmentLayoutId(R.layout.layout_progress_view);
        this.setLogTag(DialogFragment.class.getSimpleName());
        this.setStyle(R.style.DialogTheme);
    }

    @Override
    protected void click(View view) {
        // Only btn_close is handled; any other view that reaches here is ignored.
        switch (view.getId()) {
            case R.id.btn_close:
                dismiss();
                break;
        }
    }

    @Override
    public void orientationChanged() {
        // Reapplies padding, margins, icons and text styles from the current resources; every
        // field used here must already be set by initInterface.
        layout_progress_content.setPadding((int) getResources().getDimension(R.dimen.padding_progress_layout), (int) getResources().getDimension(R.dimen.padding_progress_layout), (int) getResources().getDimension(R.dimen.padding_progress_layout), (int) getResources().getDimension(R.dimen.padding_progress_layout));
        LinearLayout.LayoutParams marginParams = (LinearLayout.LayoutParams) layout_progress_content.getLayoutParams();
        marginParams.setMargins(0, (int) getResources().getDimension(R.dimen.padding_progress_layout_bottom), 0, 0);
        layout_progress_content.setLayoutParams(marginParams);

        btn_close.setImageResource(R.drawable.ic_close);
        img_progress_key.setImageResource(R.drawable.ic_key_red_small);

        loader_title.setTextAppearance(getContext(), R.style.StyleTxtViewTitle);
        loader_description.setTextAppearance(getContext(), R.style.StyleTxtLoaderDescription);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) loader_description.getLayoutParams();
        params.setMargins(0, (int) getResources().getDimension(R.dimen.padding_progress_description_top), 0, 0);
        loader_description.setLayoutParams(params);

    }
}
