/*
 * Pops up a menu for one KeyInfo, with the key's name as its heading and rows supplied by
 * KeyMenuAdapter; the popup slides in as soon as the view is built. Picking a row records whether
 * it was ChangePassword and slides the popup out. When that animation ends, the dialog is
 * dismissed and the row and key are passed to the DialogCallback. When the view is destroyed while
 * several keys are in use, the current theme id is cleared unless ChangePassword was chosen.
 * setKey must be called before showing, because initInterface reads the key.
 */
package ru.zaltevio.mydss.dialogs;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.altatro.paycontrol.sdk.KeyInfo;

import ru.zaltevio.mydss.MyApplication;
import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.adapters.KeyMenuAdapter;
import ru.zaltevio.mydss.utils.AnimationUtils;
import ru.zaltevio.mydss.utils.OnKeyMenuItemClickListener;

public class KeyMenuFragment extends CPDialogFragment {
    private TextView txt_popup_key_name;
    private LinearLayout popup_key_layout;
    private LinearLayout popup_dialog_content_layout;
    private LinearLayout listView;
    private KeyInfo key;
    /**
     * Set in close and read in onDestroyView; it stays false for close() and for every row except
     * ChangePassword.
     */
    private boolean showChangePassword = false;
    private DialogCallback callback;

    public KeyMenuFragment() {
    }

    public KeyInfo getKey() {
        return this.key;
    }

    public void setKey(KeyInfo key) {
        this.key = key;
    }

    public void setDialogCallback(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void initInterface(View rootView) {
        txt_popup_key_name = findViewById(R.id.txt_popup_key_name, rootView, TextView.class);
        // getKey() must be non-null here, or building the view throws.
        txt_popup_key_name.setText(getKey().getKeyName());
        popup_dialog_content_layout = findViewById(R.id.popup_dialog_content_layout, rootView, LinearLayout.class);
        listView = findViewById(R.id.listview, rootView, LinearLayout.class);
        initItems();

        popup_key_layout = findViewById(R.id.popup_key_layout, rootView, LinearLayout.class);
        popup_key_layout.startAnimation(AnimationUtils.getTransitRelativeAnimation(0, 0, 2f, 0, null, AnimationUtils.TIME_ANIMATION_DURATION
                , 0, new AccelerateDecelerateInterpolator()));
    }

    private void initItems() {
        // The hosting activity must be a MainActivity for this cast; the adapter is built for the
        // key's system id.
        KeyMenuAdapter adapter = new KeyMenuAdapter((MainActivity) getActivity(), getKey().getSystemId(), new OnKeyMenuItemClickListener() {
            @Override
            public void onClick(KeyMenuAdapter.KeyMenu menu) {
                close(menu, getKey());
            }
        });
        // Rows are rebuilt from scratch on each call, which orientationChanged relies on. The
        // adapter's holder methods are driven by hand and each itemView goes into a plain
        // LinearLayout, so every row exists at once and none is recycled.
        listView.removeAllViews();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            KeyMenuAdapter.ViewHolder view = adapter.onCreateViewHolder(listView, adapter.getItemViewType(i));
            adapter.onBindViewHolder(view, i);
            listView.addView(view.itemView);
        }
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.popup_key_menu);
        setLogTag(DialogFragment.class.getSimpleName());
    }

    @Override
    public void onDestroyView() {
        // Example: with several keys and ChangePassword picked, the theme id is kept; picking any
        // other row, or closing with no row, sets it to null.
        if (MyApplication.getApplication().getThemeHelper().isMultipleKeys()) {
            if (!showChangePassword)
                MyApplication.getApplication().getThemeHelper().setCurrentThemeId(null);
        }
        super.onDestroyView();
    }

    @Override
    public void dismiss() {
        // callback.onDissmiss runs before super.dismiss. An exception from either is printed and
        // not rethrown, and if the callback throws, super.dismiss is skipped.
        try {
            if (callback != null) {
                callback.onDissmiss();
            }
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void close(final KeyMenuAdapter.KeyMenu menu, final KeyInfo key) {
        // A null menu, as passed by close(), compares unequal here and sets the flag to false.
        showChangePassword = menu == KeyMenuAdapter.KeyMenu.ChangePassword;
        // The exit animation uses the entry animation's values with the last two swapped. The
        // dialog is dismissed only after the animation ends, so the popup stays on screen while it
        // runs.
        popup_key_layout.startAnimation(AnimationUtils.getTransitRelativeAnimation(0, 0, 0, 2f, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Callers see onDissmiss, fired inside dismiss, before menuItemCLick;
                // menuItemCLick is skipped entirely when menu is null.
                popup_key_layout.setVisibility(View.INVISIBLE);
                dismiss();
                if (callback != null)
                    if (menu != null)
                        callback.menuItemCLick(menu, key);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        }, AnimationUtils.TIME_ANIMATION_DURATION, 62, new AccelerateDecelerateInterpolator()));
    }

    public void close() {
        // Uses the same exit animation with no menu item, so the callback only receives
        // onDissmiss.
        close(null, key);
    }

    /*
     * Интерфейс обратного вызова для действий на диалоговом окне
     * */
    public interface DialogCallback {
        void onDissmiss();

        void menuItemCLick(KeyMenuAdapter.KeyMenu key_menu, KeyInfo key);
    }

    @Override
    public void orientationChanged() {
        // Re-reads dimensions and text style from the current resources, then rebuilds the rows so
        // they pick them up too. initInterface must have run first, since it sets every field used
        // here.
        popup_dialog_content_layout.setPadding(
                (int) getResources().getDimension(R.dimen.margin_key_menu_layout_side),
                0,
                (int) getResources().getDimension(R.dimen.margin_key_menu_layout_side),
                0);

        txt_popup_key_name.setTextAppearance(getContext(), R.style.StyleTxtKeyMenu);
        txt_popup_key_name.setPadding(0, (int) getResources().getDimension(R.dimen.padding_key_menu_popup_top), 0, (int) getResources().getDimension(R.dimen.padding_key_menu_popup_top));
        ((LinearLayout.LayoutParams) txt_popup_key_name.getLayoutParams()).setMargins((int) getResources().getDimension(R.dimen.margin_key_menu_item_icon_left), 0, 0, 0);
        initItems();

    }

    /**
     * Left empty because menu rows report their clicks through the adapter's listener.
     */
    @Override
    protected void click(View view) {
    }
}
