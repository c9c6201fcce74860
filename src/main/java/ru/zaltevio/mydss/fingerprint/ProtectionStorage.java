package ru.zaltevio.mydss.fingerprint;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.MyEnums.KeyProtectionType;

/**
 * Protection items of all keys, saved as a JSON array of {"keyName", "type", "salt"} with the
 * salt in Base64.
 */
public class ProtectionStorage {
    private List<ProtectionItem> items = new ArrayList<>();

    /**
     * Keeps one item per key name: the item replaces any item of the same name.
     */
    public void addItem(ProtectionItem item) {
        removeItem(item.getKeyName());
        items.add(item);
    }

    /**
     * Returns null when no item has the key name.
     */
    public ProtectionItem findItem(String keyName) {
        for (ProtectionItem item : items) {
            if (keyName != null && keyName.equals(item.getKeyName()))
                return item;
        }
        return null;
    }

    /**
     * Removes every item with the key name.
     */
    public void removeItem(String keyName) {
        Iterator<ProtectionItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (keyName != null && keyName.equals(iterator.next().getKeyName()))
                iterator.remove();
        }
    }

    public String save() {
        JSONArray array = new JSONArray();
        try {
            for (ProtectionItem item : items) {
                JSONObject json = new JSONObject();
                json.put("keyName", item.getKeyName());
                json.put("type", item.getType() != null ? item.getType().name() : null);
                if (item.getSalt() != null)
                    json.put("salt", Base64.encodeToString(item.getSalt(), Base64.NO_WRAP));
                array.put(json);
            }
        } catch (Exception e) {
            LogSystem.e("ProtectionStorage", e.getMessage());
        }
        return array.toString();
    }

    /**
     * Replaces the items. Empty or broken text leaves the storage empty.
     */
    public void load(String data) {
        items.clear();
        if (data == null || data.isEmpty())
            return;
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                String salt = json.optString("salt", "");
                items.add(new ProtectionItem(json.optString("keyName", null),
                        KeyProtectionType.valueOf(json.getString("type")),
                        salt.isEmpty() ? null : Base64.decode(salt, Base64.NO_WRAP)));
            }
        } catch (Exception e) {
            LogSystem.e("ProtectionStorage", e.getMessage());
        }
    }
}
