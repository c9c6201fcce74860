package ru.zaltevio.mydss.utils.theme.skins;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Base of the theme model. A skin entry is matched to views by its tag (the view's android:tag),
 * stored under "tag" in the skin JSON.
 */
public class Item implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String tag = "";

    public Item() {
    }

    protected Item(JSONObject json) {
        tag = json.optString("tag", "");
    }

    public String getTag() {
        return tag;
    }

    /**
     * Compares with a view tag, ignoring case. A null view tag never matches.
     */
    public boolean equalTag(Object viewTag) {
        return viewTag != null && tag != null && tag.equalsIgnoreCase(viewTag.toString());
    }

    /**
     * A JSON object holding the tag, for the subclasses' saveTheme.
     */
    protected JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("tag", tag);
        return json;
    }

    /**
     * Color text as given in the skin ("" when absent) and in the "#RRGGBB" form that
     * Color.parseColor reads, a missing "#" being added.
     */
    static String toColor(String color) {
        return color == null ? "" : color.trim();
    }

    static String getColor(String color) {
        String value = toColor(color);
        return value.startsWith("#") ? value : "#" + value;
    }
}
