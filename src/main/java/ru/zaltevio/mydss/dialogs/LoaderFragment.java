/*
 * Shows a modal progress spinner with a message. When a non-default theme is active, initInterface
 * tints the content background with that theme's background colour. It also sets the message given
 * through setMsg and colours the spinner with either a fixed value or the theme's progress colour.
 * updateMsg changes the text once the view exists, and orientationChanged reapplies dimensions and
 * text style.
 */
package ru.zaltevio.mydss.dialogs;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;

public class LoaderFragment extends CPDialogFragment {
    private LinearLayout layout_loader_progress_content;
    private LinearLayout layout_loader_progress_main;
    private TextView loader_txt;
    /**
     * Read only by initInterface, so it must be set before the dialog is shown.
     */
    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    protected void initInterface(View rootView) {
        LinearLayout layout = findViewById(R.id.layout_loader_progress_content, rootView, LinearLayout.class);
        if (!((MainActivity) getActivity()).getThemeHelper().isDefaultTheme()) {
            int color = ((MainActivity) getActivity()).getThemeHelper().getCurrentTheme().getBackground();
            // When the theme reports -1, the layout's own background is left as it is.
            if (color != -1) {
                Drawable background = layout.getBackground();
                // How the colour is applied depends on the drawable type: shape, gradient and
                // colour drawables are recoloured, and any other type keeps its colour.
                if (background instanceof ShapeDrawable) {
                    ((ShapeDrawable) background).getPaint().setColor(color);
                } else if (background instanceof GradientDrawable) {
                    ((GradientDrawable) background).setColor(color);
                } else if (background instanceof ColorDrawable) {
                    ((ColorDrawable) background).setColor(color);
                }
            }
        }

        layout_loader_progress_main = findViewById(R.id.layout_loader_progress_main, rootView, LinearLayout.class);
        layout_loader_progress_content = findViewById(R.id.layout_loader_progress_content, rootView, LinearLayout.class);

        loader_txt = findViewById(R.id.loader_txt, rootView, TextView.class);
        loader_txt.setText(msg);
        // The default theme gets a fixed colour value and other themes get their progress colour.
        // SRC_IN paints the drawable's shape in that single colour.
        if (((MainActivity) getActivity()).getThemeHelper().isDefaultTheme()) {
            findViewById(R.id.loader_progress, rootView, ProgressBar.class).getIndeterminateDrawable().setColorFilter(-14526818, PorterDuff.Mode.SRC_IN);
        } else {
            findViewById(R.id.loader_progress, rootView, ProgressBar.class).getIndeterminateDrawable().setColorFilter(((MainActivity) getActivity()).getThemeHelper().getCurrentTheme().getProgressColor(), PorterDuff.Mode.SRC_IN);
        }
    }


    public void updateMsg(String msg) {
        // Only the view is updated, not msg. Before initInterface runs, loader_txt is null and the
        // call does nothing.
        if (loader_txt != null)
            loader_txt.setText(msg);
    }

    @Override
    protected void setAttr() {
        this.setFragmentLayoutId(R.layout.layout_progress_dialog);
        this.setLogTag(DialogFragment.class.getSimpleName());
        // A style id here is above zero, so onCreateDialog uses the themed Dialog constructor.
        this.setStyle(R.style.DialogTheme);
    }

    @Override
    public void orientationChanged() {
        layout_loader_progress_main.setPadding((int) getResources().getDimension(R.dimen.margin_progress_dialog_layout), 0, (int) getResources().getDimension(R.dimen.margin_progress_dialog_layout), 0);
        layout_loader_progress_content.setPadding((int) getResources().getDimension(R.dimen.default_margin_36), (int) getResources().getDimension(R.dimen.default_margin_36), (int) getResources().getDimension(R.dimen.default_margin_36), (int) getResources().getDimension(R.dimen.default_margin_36));
        loader_txt.setTextAppearance(getContext(), R.style.StyleTxt);
        // The margin is set on the existing params and then reassigned, so the view lays out again
        // with the new value.
        LinearLayout.LayoutParams marginParams = (LinearLayout.LayoutParams) loader_txt.getLayoutParams();
        marginParams.setMargins(0, (int) getResources().getDimension(R.dimen.default_margin_16), 0, 0);
        loader_txt.setLayoutParams(marginParams);
    }

    @Override
    protected void click(View view) {

    }
}
