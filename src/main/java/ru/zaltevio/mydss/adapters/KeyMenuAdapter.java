/*
 * Builds a fixed three-entry action menu for one key: rename, change password and remove, in that
 * order. Each bind maps the entry to a string and an icon resource, colours Remove red and the
 * rest black, and tags the row's views by kind. It then wires the click to the caller's listener
 * and styles the row with the theme selected by the stored systemId. Clicks report the KeyMenu
 * value rather than a position.
 */
package ru.zaltevio.mydss.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.ZalteVioActivity;
import ru.zaltevio.mydss.fragments.CPFragment;
import ru.zaltevio.mydss.utils.OnKeyMenuItemClickListener;

public class KeyMenuAdapter extends RecyclerView.Adapter<KeyMenuAdapter.ViewHolder> {
    /**
     * Filled once in the constructor, so positions 0, 1 and 2 are ChangeName, ChangePassword and
     * Remove, and the count is always three.
     */
    private ArrayList<KeyMenu> items = new ArrayList<>();
    private ZalteVioActivity context;
    private OnKeyMenuItemClickListener listener;
    /**
     * Identifier handed to the theme helper on every bind to select which theme styles the rows.
     */
    private String systemId;

    public KeyMenuAdapter(ZalteVioActivity context, String systemId, OnKeyMenuItemClickListener listener) {
        items.add(KeyMenu.ChangeName);
        items.add(KeyMenu.ChangePassword);
        items.add(KeyMenu.Remove);

        this.systemId = systemId;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_key_menu, parent,
                false);

        return new ViewHolder(view);
    }

    private int getTitle(KeyMenu keyMenu) {
        switch (keyMenu) {
            case ChangeName:
                return R.string.btn_rename;
            case ChangePassword:
                return R.string.btn_change_password;
            case Remove:
                return R.string.btn_remove;
            default:
                return R.string.txt_change_name;
        }
    }

    /**
     * ChangeName has no case of its own and falls to the default, so it gets the edit icon.
     */
    private int getIcon(KeyMenu keyMenu) {
        switch (keyMenu) {
            case ChangePassword:
                return R.drawable.ic_lock;
            case Remove:
                return R.drawable.ic_delete;
            default:
                return R.drawable.ic_mode_edit;
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        final KeyMenu item = items.get(position);

        viewHolder.listitem_menu_name.setText(getTitle(item));
        viewHolder.listitem_menu_icon.setImageResource(getIcon(item));
        viewHolder.listitem_menu_name.setTextColor(ContextCompat.getColor(context, item == KeyMenu.Remove ? R.color.color_red : R.color.color_black));

        // Both branches set both tags because holders are recycled; a row that once showed Remove
        // would otherwise keep the delete tags after being rebound to another entry.
        if (item == KeyMenu.Remove) {
            viewHolder.listitem_menu_name.setTag("_key_menu_delete_font");
            viewHolder.listitem_menu_icon.setTag("_key_menu_delete_icon");
        } else {
            viewHolder.listitem_menu_name.setTag("_key_menu_font");
            viewHolder.listitem_menu_icon.setTag("_key_menu_icon");
        }

        // With a null listener no click handler is attached here.
        if(listener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        listener.onClick(item);
                }
            });
        }

        // The theme is selected by systemId before getCurrentTheme is read, so the row is styled
        // with the theme for that identifier whatever the helper held before. When no theme is
        // found, the row keeps the colours set above.
        context.getThemeHelper().setCurrentThemeId(systemId);

        if(context.getThemeHelper().getCurrentTheme() != null)
            context.getThemeHelper().getCurrentTheme().applyTheme((ViewGroup)viewHolder.itemView);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView listitem_menu_name;
        final ImageView listitem_menu_icon;

        public ViewHolder(View v) {
            super(v);
            listitem_menu_name = CPFragment.findTextViewById(R.id.listitem_menu_name, v);
            listitem_menu_icon = CPFragment.findImageViewById(R.id.listitem_menu_icon, v);
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    public enum KeyMenu {
        ChangeName,
        ChangePassword,
        Remove
    }
}
