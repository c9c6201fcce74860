/*
 * Provides the shared base for the app's screens. A subclass names its layout and log tag in
 * setAttr, which onCreate calls before onCreateView inflates that layout. onViewCreated then hands
 * the inflated view to initInterface, applies the theme and sets the wake lock. Each resume calls
 * updateUI and each pause calls pause, and the active flag follows these steps. Clicks reach the
 * subclass through click, both from onClick and from onTouch, which also gives text and image
 * controls pressed feedback. Static lookup helpers and orientation layout helpers read sizes from
 * resources, and services come from the running MainActivity.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.altatro.paycontrol.sdk.PayControl;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.ZalteVioActivity;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.Constants;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.SharedSystem;
import ru.zaltevio.mydss.utils.Utils;
import ru.zaltevio.mydss.utils.theme.ThemeHelper;

public abstract class CPFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Zero until setAttr sets it. onCreateView inflates whatever id is held, so setAttr must set
     * it before the view is created.
     */
    private int fragmentLayoutId = 0;
    private String logTag = CPFragment.class.getSimpleName();
    /**
     * True after onViewCreated and after each onResume, false after onPause. setActive lets other
     * code override it in between.
     */
    private boolean active;
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogSystem.w(logTag, "onCreateView()");
        // Inflates with a null parent, so the view is not attached here and no container layout
        // params are generated for its root.
        return inflater.inflate(fragmentLayoutId, null);
    }

    public PayControl getPayControl(){
        return MainActivity.getActivity().getPayControl();
    }

    public ThemeHelper getThemeHelper(){
        return MainActivity.getActivity().getThemeHelper();
    }

    public SharedSystem getSharedSystem() {
        return getMainActivity().getSharedSystem();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public MainActivity getMainActivity() {
        return MainActivity.getActivity();
    }

    /**
     * Requests focus at once, then opens the soft keyboard 250 ms later through the activity's
     * handler. The editText must still be usable when the delayed task runs.
     */
    public void openKeyboard(final EditText editText){
        editText.requestFocus();
        ZalteVioActivity.getActivity().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.openSoftKeyboard(ZalteVioActivity.getActivity(), editText);
            }
        }, 250);
    }

    public boolean isOnline() {
        return ZalteVioActivity.getActivity().isOnline();
    }

    /**
     * Writes the height into the existing layout params, so the viewGroup must already have params
     * from its parent.
     */
    protected void updateHeightLayout(int height, ViewGroup viewGroup) {
        ViewGroup.LayoutParams layoutParams = viewGroup.getLayoutParams();
        layoutParams.height = height;
        viewGroup.setLayoutParams(layoutParams);
        viewGroup.requestLayout();
    }

    /**
     * The cast is unchecked. A wrong tClass is not caught here; it fails with ClassCastException
     * where the result is assigned.
     */
    public static <T> T findViewById(int id, View view,
                                     Class<T> tClass) {
        return (T) view.findViewById(id);
    }

    public static View findViewById(int id, View view) {
        return view.findViewById(id);
    }

    /**
     * Throws NullPointerException if no view with this id exists under view, since the lookup then
     * returns null.
     */
    public static void addOnClickById(int id, View view, View.OnClickListener listener) {
        findViewById(id, view).setOnClickListener(listener);
    }

    public static void addOnTouchById(int id, View view, View.OnTouchListener listener) {
        findViewById(id, view).setOnTouchListener(listener);
    }

    public static EditText findEditTextById(int id, View view) {
        return ((EditText) view.findViewById(id));
    }

    public static TextView findTextViewById(int id, View view) {
        return ((TextView) view.findViewById(id));
    }

    public static ImageView findImageViewById(int id, View view) {
        return ((ImageView) view.findViewById(id));
    }

    public static Button findButtonById(int id, View view) {
        return ((Button) view.findViewById(id));
    }

    /**
     * With no current theme, the enabled state picks the drawable: enabled gets the blue selector
     * and disabled gets the disabled drawable. With a theme, the theme styles the button instead.
     * Call this again after changing the enabled state.
     */
    protected void setBackgroundForBtn(AppCompatTextView btn) {
        if (getThemeHelper().getCurrentTheme() == null) {
            btn.setBackgroundResource(btn.isEnabled() ? R.drawable.btn_blue_selector : R.drawable.btn_disable);
        } else {
            getThemeHelper().getCurrentTheme().applyThemeForFont(btn);
        }
    }

    /**
     * Top margin is margin_btn_bottom when marginTop is true, else 0, and bottom margin is always
     * margin_btn_bottom. Margins are set only for LinearLayout or FrameLayout params, but height
     * and min height both become btn_min_height for any params. Side padding is padding_btn_side,
     * vertical padding is 0, and the fragment theme is reapplied at the end.
     */
    protected void btnOrientationChange(AppCompatTextView btn, int id, boolean marginTop) {
        ViewGroup.LayoutParams layoutParams = btn.getLayoutParams();
        btn.setTextAppearance(getContext(), id);
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams).setMargins(0, marginTop ? (int) getResources().getDimension(R.dimen.margin_btn_bottom) : 0, 0, (int) getResources().getDimension(R.dimen.margin_btn_bottom));
        } else if (layoutParams instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) layoutParams).setMargins(0, marginTop ? (int) getResources().getDimension(R.dimen.margin_btn_bottom) : 0, 0, (int) getResources().getDimension(R.dimen.margin_btn_bottom));
        }
        int minHeight = (int) getResources().getDimension(R.dimen.btn_min_height);
        btn.setMinHeight(minHeight);
        layoutParams.height = minHeight;
        btn.setPadding((int) getResources().getDimension(R.dimen.padding_btn_side), 0, (int) getResources().getDimension(R.dimen.padding_btn_side), 0);
        btn.setLayoutParams(layoutParams);
        applyTheme();
    }

    protected void btnTxtOrientationChange(TextView btn, int id) {
        // Casts to LinearLayout.LayoutParams, so the view's parent must be a LinearLayout or this
        // throws ClassCastException; setMargin below has the same rule.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
        btn.setTextAppearance(getContext(), id);
        btn.setPadding((int) getResources().getDimension(R.dimen.padding_txt_btn_side), (int) getResources().getDimension(R.dimen.padding_txt_btn_top), (int) getResources().getDimension(R.dimen.padding_txt_btn_side), (int) getResources().getDimension(R.dimen.padding_txt_btn_top));
        btn.setLayoutParams(layoutParams);
    }

    protected void setMargin(View view, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.setMargins(left, top, right, bottom);
        view.setLayoutParams(layoutParams);
    }

    protected void edittextOrientationChange(EditText edittext, int margin) {
        edittext.setTextAppearance(getContext(), R.style.StyleEdittext);
        // A margin of 0 keeps the existing margins. Any other value becomes the top margin, and
        // the left, right and bottom margins are set to 0.
        if (margin != 0) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) edittext.getLayoutParams();
            layoutParams.setMargins(0, margin, 0, 0);
            edittext.setLayoutParams(layoutParams);
        }
        // Left padding is always 0, right padding uses padding_edittext_side, and top and bottom
        // use padding_edittext.
        edittext.setPadding(0, (int) getResources().getDimension(R.dimen.padding_edittext), (int) getResources().getDimension(R.dimen.padding_edittext_side), (int) getResources().getDimension(R.dimen.padding_edittext));
    }

    public void hideKeyboard() {
        Utils.hideSoftKeyboard(ZalteVioActivity.getActivity());
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clears any click listener on the root view.
        view.setOnClickListener(null);
        initInterface(view, savedInstanceState);
        applyTheme();
        active = true;
        // Only these three screens release the wake lock; every other subclass acquires it when
        // its view is created.
        if (this instanceof MainFragment || this instanceof KeysFragment
                || this instanceof AboutFragment) {
            getMainActivity().wakeLockRelease();
        } else {
            getMainActivity().wakeLockAcquire();
        }
        LogSystem.w(logTag, "onViewCreated()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setAttr runs here, before onCreateView, so the layout id and log tag it sets are in
        // place for inflation and logging.
        setAttr();
        setHasOptionsMenu(true);
        LogSystem.w(logTag, "onCreate()");
    }

    @Override
    public void onPause() {
        super.onPause();
        // active drops before the subclass's pause runs.
        active = false;
        LogSystem.w(logTag, "onPause()");
        pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogSystem.w(logTag, "updateUI()");
        // updateUI runs before active is set. After a pause, isActive therefore still reads false
        // inside updateUI.
        updateUI();
        active = true;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    protected int getFragmentLayoutId() {
        return fragmentLayoutId;
    }

    protected void setFragmentLayoutId(int fragmentLayoutId) {
        this.fragmentLayoutId = fragmentLayoutId;
    }

    protected String getLogTag() {
        return logTag;
    }

    protected void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    @Override
    public void onClick(View v) {
        click(v);
    }

    protected abstract void initInterface(View view, Bundle savedInstanceState);

    public abstract boolean close();

    public abstract void updateUI();

    protected abstract void pause();

    protected abstract void click(View v);

    protected abstract void setAttr();

    /**
     * No-op by default; subclasses override it to restyle their views after rotation.
     */
    public void orientationChanged() {
    }

    /**
     * Searches this fragment's child manager. It returns null when no fragment has the tag and
     * throws ClassCastException if the match is not a CPFragment.
     */
    public CPFragment getFragment(String tag) {
        return  (CPFragment) getChildFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Consumes every event by returning true, so a view given this listener gets click only from
     * here, never through onClick.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            // On press, rewriting the text as a plain string drops span styling such as the
            // underline, and images get the grey filter.
            case MotionEvent.ACTION_DOWN:
                if (v instanceof TextView) {
                    TextView txt = (TextView) v;
                    txt.setText(txt.getText().toString());
                } else if (v instanceof ImageView) {
                    ImageView imgTxt = (ImageView) v;
                    imgTxt.setColorFilter(Constants.greyFilter);
                }
                break;
            // On release, the underline or filter is restored before the bounds test. For example,
            // on a 100x40 view a release at x=120 restores the look but sends no click.
            case MotionEvent.ACTION_UP:
                if (v instanceof TextView) {
                    TextView txt = (TextView) v;
                    txt.setText(Utils.underlineText(txt.getText().toString()));
                } else if (v instanceof ImageView) {
                    ImageView imgTxt = (ImageView) v;
                    imgTxt.setColorFilter(null);
                }
                // A touch that slid off the control cancels the click.
                if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getWidth() && event.getY() < v.getHeight())
                    click(v);
                break;
            // Cancel and outside events restore the look without a click.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                if (v instanceof TextView) {
                    TextView txt = (TextView) v;
                    txt.setText(Utils.underlineText(txt.getText().toString()));
                } else if (v instanceof ImageView) {
                    ImageView imgTxt = (ImageView) v;
                    imgTxt.setColorFilter(null);
                }
                break;
        }
        return true;
    }

    /**
     * Sets the same enabled state on each view; with no views it does nothing.
     */
    public void enableButtons(boolean isEnable, View... views) {
        for (View view : views) {
            view.setEnabled(isEnable);
        }
    }

    /**
     * Casts the hosting activity, so the fragment must be attached to a MainActivity; getActivity
     * returns null once it is detached.
     */
    public void applyTheme() {
        ((MainActivity) getActivity()).applyTheme(this, true);
    }

    public void applyDefaultTheme() {
        ((MainActivity) getActivity()).applyDefaultTheme();
    }
}
