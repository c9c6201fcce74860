package ru.zaltevio.mydss.utils.theme.skins;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zaltevio.mydss.R;

/**
 * Tint of tagged icons: {"tag", "color"}. An empty color stands for the bundled color of the tag.
 */
public class IconsSkin extends Item {
    private static final long serialVersionUID = 1L;

    private String color;

    public IconsSkin(JSONObject json) {
        super(json);
        color = json.optString("color", "");
    }

    public String toColor() {
        return toColor(color);
    }

    public String getColor() {
        return getColor(color);
    }

    public int getDefaultColor() {
        switch (tag) {
            case "_main_menu_icon": return R.color.main_menu_icon;
            case "_key_icon": return R.color.key_icon;
            case "_key_menu_icon": return R.color.key_menu_icon;
            case "_key_menu_delete_icon": return R.color.key_menu_delete_icon;
            case "_error_icon": return R.color.error_icon;
            case "_qr_scanner_laser": return R.color.qr_scanner_laser;
            case "_qr_scanner_aim": return R.color.qr_scanner_aim;
            default: return 0;
        }
    }

    public void saveTheme(JSONArray array) {
        try {
            JSONObject json = toJson();
            json.put("color", color);
            array.put(json);
        } catch (Exception e) {
        }
    }
}
