/*
 * Callback handed one KeyMenuAdapter.KeyMenu entry through its single onClick method.
 */
package ru.zaltevio.mydss.utils;

import ru.zaltevio.mydss.adapters.KeyMenuAdapter;

public interface OnKeyMenuItemClickListener {
    void onClick(KeyMenuAdapter.KeyMenu menu);
}
