/*
 * Renders a caller-supplied list of menu items with a title, an icon and an optional badge, and
 * reports taps as the view plus the position. Only the first row can show a badge, holding the
 * total push count from the main activity's shared system, and only while isPush is true. Each
 * bind then styles the row with either the active theme or the default theme.
 */
package ru.zaltevio.mydss.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.ZalteVioActivity;
import ru.zaltevio.mydss.activities.MainActivity;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {

    private ArrayList<MenuItem> items;
    private OnItemClickListener mListener;
    private ZalteVioActivity context;
    /**
     * Read on every bind, so a change made through setPush shows only on rows bound after it.
     */
    private boolean isPush;

    public boolean isPush() {
        return isPush;
    }

    public void setPush(boolean push) {
        isPush = push;
    }

    public MenuAdapter(ZalteVioActivity context, boolean isPush, ArrayList<MenuItem> items, OnItemClickListener listener) {
        this.items = items;
        this.mListener = listener;
        this.context = context;
        this.isPush = isPush;
    }

    @Override
    public MenuAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_menu, parent,
                false);

        return new MenuAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        MenuItem item = items.get(position);

        holder.listitem_menu_name.setText(item.getTitle());
        holder.listitem_menu_icon.setImageResource(item.getResource());
        // Example: with isPush true, position 0 shows the badge and positions 1 and up hide it;
        // with isPush false every badge is hidden. INVISIBLE keeps the badge's space in the
        // layout.
        holder.listitem_menu_badge.setVisibility(position == 0 && isPush ? View.VISIBLE : View.INVISIBLE);

        if(position == 0 && isPush) {
            // The count is fetched at bind time, so the badge shows the value from when the row
            // was last bound; concatenating with an empty string converts it to text.
            holder.listitem_menu_badge.setText("" + MainActivity.getActivity().getSharedSystem().getAllPushCount());
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onClick(view, position);
            }
        });

        if (!context.getThemeHelper().isDefaultTheme()) {
            context.getThemeHelper().applyTheme(null, (ViewGroup) holder.itemView);
        } else {
            context.getThemeHelper().applyDefaultTheme((ViewGroup) holder.itemView, null, false);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView listitem_menu_name;
        public ImageView listitem_menu_icon;
        public TextView listitem_menu_badge;

        public ViewHolder(View v) {
            super(v);
            listitem_menu_name = v.findViewById(R.id.listitem_menu_name);
            listitem_menu_icon = v.findViewById(R.id.listitem_menu_icon);
            listitem_menu_badge = v.findViewById(R.id.listitem_menu_badge);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
        void onClick(View view, int position);
    }
}
