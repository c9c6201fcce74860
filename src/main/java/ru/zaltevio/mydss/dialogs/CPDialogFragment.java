/*
 * Base for the app's full-screen dialogs. onCreate calls the subclass's setAttr to choose a
 * layout, a style and a log tag. onCreateDialog then inflates that layout, lets the subclass bind
 * its views in initInterface, and wraps the result in a titleless, transparent, match-parent
 * Dialog. Views registered for touch are handled in onTouch, which shows pressed feedback and
 * forwards a completed press to the subclass's click, as onClick also does. Both dismissal and
 * cancellation notify the optional OnDismissListenter.
 */
package ru.zaltevio.mydss.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.ZalteVioActivity;
import ru.zaltevio.mydss.utils.Constants;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.Utils;

public abstract class CPDialogFragment extends DialogFragment implements View.OnClickListener,View.OnTouchListener {
    /**
     * Stays zero until a subclass's setAttr sets it; onCreateDialog inflates whatever id is stored
     * here.
     */
    private int fragmentLayoutId = 0;
    /**
     * Dialog theme resource id; only a value above zero is passed to the Dialog constructor.
     */
    private int style;
    private String name;
    private String logTag = CPDialogFragment.class.getSimpleName();
    private OnDismissListenter dismissListenter;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public OnDismissListenter getDismissListenter() {
        return dismissListenter;
    }

    public void setDismissListenter(OnDismissListenter dismissListenter) {
        this.dismissListenter = dismissListenter;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener runs before the framework's own handling. An Exception from either is
        // printed and not rethrown, and if the listener throws, super.onDismiss is skipped.
        try {
            if (dismissListenter != null)
                dismissListenter.dismiss();
            super.onDismiss(dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        try {
            if (dismissListenter != null)
                dismissListenter.dismiss();
            super.onCancel(dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openKeyboard(final EditText editText) {
        editText.requestFocus();
        // Focus is requested at once, but the keyboard is opened 150 ms later through the
        // activity's handler, and the activity is looked up again when the runnable executes.
        ZalteVioActivity.getActivity().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.openSoftKeyboard(ZalteVioActivity.getActivity(), editText);
            }
        }, 150);
    }

    protected abstract void initInterface(View rootView);

    public void orientationChanged() {
    }

    /**
     * Requires the layout to already have LayoutParams; height is in pixels or a LayoutParams
     * constant such as MATCH_PARENT.
     */
    protected void updateHeightLayout(int height, ViewGroup layout) {
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.height = height;
        layout.setLayoutParams(params);
    }

    /**
     * viewClass is never read and only fixes T. Because the cast is unchecked, a mismatched class
     * surfaces as a ClassCastException where the result is assigned.
     */
    public <T> T findViewById(int id, View view, Class<T> viewClass) {
        return (T) view.findViewById(id);
    }

    public void hideKeyboard() {
        Utils.hideSoftKeyboard(ZalteVioActivity.getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent. initInterface runs before the Dialog exists, so subclasses must
        // bind their view fields there.
        View view = ZalteVioActivity.getActivity().getLayoutInflater().inflate(getFragmentLayoutId(), null);
        initInterface(view);
        Dialog dialog;
        // style is 0 unless setAttr or setStyle changed it, and in that case the default dialog
        // theme is used.
        if (style > 0)
            dialog = new Dialog(getActivity(), style);
        else
            dialog = new Dialog(getActivity());
        // The no-title feature has to be requested before setContentView, so this call must stay
        // ahead of it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // With a transparent window background and full-screen size, the inflated layout alone
        // decides what the dialog looks like.
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.drawable_transparent);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        LogSystem.w(logTag, "onCreateDialog()");
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setAttr runs here, before onCreateDialog, so the layout id and style are in place when
        // the dialog is built.
        setAttr();
        LogSystem.w(logTag, "onCreate()");
    }

    protected int getFragmentLayoutId() {
        return fragmentLayoutId;
    }

    protected void setFragmentLayoutId(int fragmentLayoutId) {
        this.fragmentLayoutId = fragmentLayoutId;
    }

    protected abstract void setAttr();

    protected String getLogTag() {
        return logTag;
    }

    protected void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    @Override
    public void onClick(View v) {
        click(v);
    }

    protected abstract void click(View view);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On DOWN, a TextView's text is reset to a plain string, which drops its underline span,
        // and an ImageView gets the grey filter. UP, CANCEL and OUTSIDE restore the underline and
        // clear the filter; only UP may go on to call click.
        switch (event.getAction()) {
            // Example: on a view 100 px wide, lifting the finger at x = 120 restores the look but
            // skips click, while lifting at x = 40 calls click.
            case MotionEvent.ACTION_UP:
                if (v instanceof TextView) {
                    ((TextView) v).setText(Utils.underlineText(((TextView) v).getText().toString()));
                } else if (v instanceof ImageView) {
                    ((ImageView) v).setColorFilter(null);
                }
                // A touch that slid off the control cancels the click.
                if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getWidth() && event.getY() < v.getHeight())
                    click(v);
                break;
            case MotionEvent.ACTION_DOWN:
                if (v instanceof TextView) {
                    ((TextView) v).setText(((TextView) v).getText().toString());
                } else if (v instanceof ImageView) {
                    ((ImageView) v).setColorFilter(Constants.greyFilter);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                if (v instanceof TextView) {
                    ((TextView) v).setText(Utils.underlineText(((TextView) v).getText().toString()));
                } else if (v instanceof ImageView) {
                    ((ImageView) v).setColorFilter(null);
                }
                break;
        }
        // Returning true for every action consumes the whole gesture, so this listener keeps
        // receiving the UP or CANCEL that follows a DOWN.
        return true;
    }

    public interface OnDismissListenter {
        void dismiss();
    }

}
