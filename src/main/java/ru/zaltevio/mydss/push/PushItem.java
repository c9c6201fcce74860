package ru.zaltevio.mydss.push;

import org.json.JSONObject;

/**
 * Pending push count of one user. Stored as JSON {"userId":..., "count":...}.
 */
public class PushItem {
    private String userId;
    private int count;

    public PushItem() {
    }

    /**
     * A new entry stands for the push that created it, so it starts at 1.
     */
    public PushItem(String userId) {
        this.userId = userId;
        this.count = 1;
    }

    public String getUserId() {
        return userId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String save() {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
            json.put("count", count);
        } catch (Exception e) {
        }
        return json.toString();
    }

    /**
     * Text that does not parse leaves the item empty with count 0.
     */
    public void parse(String data) {
        try {
            JSONObject json = new JSONObject(data);
            userId = json.optString("userId", "");
            count = json.optInt("count", 0);
        } catch (Exception e) {
            userId = "";
            count = 0;
        }
    }
}
