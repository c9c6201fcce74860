/*
 * Shows an array of SDK key records as a list of names for picking one key. onCreateViewHolder
 * inflates a row, and onBindViewHolder fills in the name and wires the click. The click hands the
 * row's position and its KeyInfo back to the caller's listener. When the activity's theme helper
 * reports a non-default theme, each bound row is restyled through it.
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

public class ChooseKeysAdapter extends RecyclerView.Adapter<ChooseKeysAdapter.ViewHolder> {
    /**
     * Backing data read by index in onBindViewHolder; its length is the item count, so it must be
     * non-null.
     */
    private KeyInfo[] array;
    private ZalteVioActivity context;
    private OnItemClickListener mListener;
    private boolean isShortStyle;

    public ChooseKeysAdapter(ZalteVioActivity context, KeyInfo[] array, boolean isShortStyle, OnItemClickListener listener) {
        this.context = context;
        this.array = array;
        this.isShortStyle = isShortStyle;
        this.mListener = listener;
    }

    @Override
    public ChooseKeysAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_choose_keys, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        final KeyInfo keyInfo = array[position];

        viewHolder.listitem_key_name.setText(keyInfo.getKeyName());

        // The KeyInfo is captured here so the listener receives the record itself, not only the
        // index; with a null listener a click does nothing.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null) {
                    mListener.onClick(view, position, keyInfo);
                }
            }
        });

        if(!context.getThemeHelper().isDefaultTheme()) {
            context.getThemeHelper().applyTheme(null, (ViewGroup) viewHolder.itemView);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView listitem_key_name;

        public ViewHolder(View v) {
            super(v);
            listitem_key_name = v.findViewById(R.id.listitem_key_name);
        }
    }

    @Override
    public int getItemCount() {
        return array.length;
    }

    public interface OnItemClickListener {
        void onClick(View view, int position, KeyInfo keyData);
    }
}
