package ru.zaltevio.mydss.utils.theme.skins;

import org.json.JSONObject;

import ru.zaltevio.mydss.R;

/**
 * Tint of tagged icons: {"tag", "color"}, read and written as a ColorSkin. An empty color stands
 * for the bundled color of the tag.
 */
public class IconsSkin extends ColorSkin {
    private static final long serialVersionUID = 1L;

    public IconsSkin(JSONObject json) {
        super(json);
    }

    @Override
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
}
