/*
 * Reads one tagged color entry from skin JSON, keeps its text unchanged, and gives it back in the
 * forms callers need. toColor returns the trimmed text, so callers can test for empty and fall
 * back to the resource from getDefaultColor. getColor returns the "#"-prefixed form for parsing.
 * saveTheme appends the entry back to a JSON array.
 */
package ru.zaltevio.mydss.utils.theme.skins;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zaltevio.mydss.R;

/**
 * Background color of tagged views, the window and the status bar: {"tag", "color"}. An empty
 * color stands for the bundled color of the tag.
 */
public class ColorSkin extends Item {
    private static final long serialVersionUID = 1L;

    private String color;

    public ColorSkin(JSONObject json) {
        super(json);
        color = json.optString("color", "");
    }

    public String toColor() {
        return toColor(color);
    }

    public String getColor() {
        return getColor(color);
    }

    /**
     * Maps the tag to its bundled color resource id, or 0 for a tag not listed here; IconsSkin
     * replaces this table with its own.
     */
    public int getDefaultColor() {
        switch (tag) {
            case "_background": return R.color.background;
            case "_menu_background": return R.color.menu_background;
            case "_statusbar_color": return R.color.statusbar_color;
            case "_progress_color": return R.color.progress_color;
            case "_toolbar_color": return R.color.toolbar_color;
            case "_bottom_toolbar_color": return R.color.bottom_toolbar_color;
            default: return 0;
        }
    }

    public boolean isProgressColor() {
        return "_progress_color".equalsIgnoreCase(tag);
    }

    public boolean isBackgroundColor() {
        return "_background".equalsIgnoreCase(tag);
    }

    public boolean isStatusBarColor() {
        return "_statusbar_color".equalsIgnoreCase(tag);
    }

    /**
     * Writes the color text as stored, without the added "#", so reloading gives the same value;
     * any exception is swallowed and the entry is simply left out of the array.
     */
    public void saveTheme(JSONArray array) {
        try {
            JSONObject json = toJson();
            json.put("color", color);
            array.put(json);
        } catch (Exception e) {
        }
    }
}
