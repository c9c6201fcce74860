/*
 * Shows a list of menu items as buttons for choosing how a key is protected. A tap reports the
 * row's position and the item's KeyProtectionType to the listener. Rows are restyled for the
 * current fragment only when the theme helper has a current theme.
 */
package ru.zaltevio.mydss.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.ZalteVioActivity;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.MyEnums;

public class ProtectionAdapter extends RecyclerView.Adapter<ProtectionAdapter.ViewHolder>{
    /**
     * Each item supplies the button text through getTitle and, through getType, the protection
     * type passed on click.
     */
    private final ArrayList<MenuItem> items;
    private final OnItemClickListener mListener;
    private ZalteVioActivity context;

    public ProtectionAdapter(ZalteVioActivity context, ArrayList<MenuItem> items, OnItemClickListener listener) {
        this.items = items;
            this.context = context;
        mListener = listener;
    }

    @Override
    public ProtectionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_protection, parent, false);

        return new ProtectionAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int currentPosition) {
        final MenuItem item = items.get(currentPosition);
        holder.btn_choose_protection.setText(item.getTitle());
        holder.btn_choose_protection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position and item are captured at bind time, so the callback gets the values
                // of the row as it was bound.
                mListener.onClick(currentPosition, item.getType());
            }
        });
        // With no current theme, the row keeps its layout styling.
        if(context.getThemeHelper().getCurrentTheme() != null)
            context.getThemeHelper().applyTheme(FragmentSystem.getCurrentFragment(), (ViewGroup) holder.itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
        void onClick(int position, MyEnums.KeyProtectionType type);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final AppCompatTextView btn_choose_protection;

        public ViewHolder(View view) {
            super(view);
            btn_choose_protection = view.findViewById(R.id.btn_choose_protection);
        }
    }
}
