/*
 * Lists an array of SDK keys; each row shows the key name, a formatted expiry line and a menu
 * button. Row taps and menu-button taps go to two separate listeners, each receiving the view, the
 * position and the KeyInfo. A short style hides the menu button and the date. After filling a row,
 * the adapter logs the key name and ID. It then styles the row with the current theme for the
 * current fragment, or with the default theme.
 */
package ru.zaltevio.mydss.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altatro.paycontrol.sdk.KeyInfo;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.ZalteVioActivity;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;

public class KeysAdapter extends RecyclerView.Adapter<KeysAdapter.ViewHolder> {
    private KeyInfo[] array;
    private ZalteVioActivity context;
    private OnItemClickListener mListener;
    /**
     * Receives taps on the menu button only; mListener receives taps on the rest of the row.
     */
    private OnItemClickListener mMenuListener;
    private boolean isShortStyle;

    public KeysAdapter(ZalteVioActivity context, KeyInfo[] array, boolean isShortStyle, OnItemClickListener listener, OnItemClickListener menuListener) {
        this.context = context;
        this.array = array;
        this.isShortStyle = isShortStyle;
        this.mListener = listener;
        this.mMenuListener = menuListener;
    }

    @Override
    public KeysAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_keys, parent, false);

        return new KeysAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(KeysAdapter.ViewHolder viewHolder, final int position) {
        final KeyInfo keyInfo = array[position];

        viewHolder.listitem_key_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mMenuListener != null) {
                    mMenuListener.onClick(view, position, keyInfo);
                }
            }
        });

        // INVISIBLE keeps the menu button's space in the layout, while GONE removes the date
        // line's space entirely.
        viewHolder.listitem_key_menu.setVisibility(isShortStyle ? View.INVISIBLE : View.VISIBLE);
        viewHolder.listitem_key_date.setVisibility(isShortStyle ? View.GONE : View.VISIBLE);
        viewHolder.listitem_key_name.setText(keyInfo.getKeyName());

        // The date text is set even in short style, where it stays hidden. The resource string is
        // a format pattern whose placeholder receives getExpirationDate().
        viewHolder.listitem_key_date.setText(String.format(context.getResources().getString(R.string.txt_key_available_to), keyInfo.getExpirationDate()));

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null) {
                    mListener.onClick(view, position, keyInfo);
                }
            }
        });

        LogSystem.e("KeyAdapter", "key = " + keyInfo.getKeyName() + ", " + keyInfo.getKeyID());

        // Each bind restyles the row in one branch or the other, so a recycled holder picks up
        // whichever theme is in force now.
        if (!context.getThemeHelper().isDefaultTheme()) {
            context.getThemeHelper().applyTheme(FragmentSystem.getCurrentFragment(), (ViewGroup) viewHolder.itemView);
        } else {
            context.getThemeHelper().applyDefaultTheme((ViewGroup) viewHolder.itemView, null, false);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView listitem_key_name;
        public TextView listitem_key_date;
        public View listitem_key_menu;

        public ViewHolder(View v) {
            super(v);
            listitem_key_name = v.findViewById(R.id.listitem_key_name);
            listitem_key_date = v.findViewById(R.id.listitem_key_date);
            listitem_key_menu = v.findViewById(R.id.listitem_key_menu);
        }
    }

    @Override
    public int getItemCount() {
        return array.length;
    }

    public interface OnItemClickListener {
        void onClick(View view, int position, KeyInfo data);
    }
}
