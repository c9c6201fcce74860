// Stand-in for the outside SDK: one operation to confirm or decline, read from an operation QR
// ("PCOP:" + Base64 JSON) or from the server's JSON.
package com.altatro.paycontrol.sdk;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

public class Transaction implements Serializable {
    static final String QR_PREFIX = "PCOP:";

    private String id;
    private String userId;
    private String systemId;
    private String text;
    private String pdf;
    private PayControl.TypeConfirmation type;

    private Transaction() {
    }

    /** Null when the text is not an operation QR. */
    static Transaction fromQR(String qr) {
        if (qr == null || !qr.startsWith(QR_PREFIX)) return null;
        try {
            return fromJson(new JSONObject(new String(Base64.decode(qr.substring(QR_PREFIX.length()), Base64.NO_WRAP),
                    StandardCharsets.UTF_8)));
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Throws JSONException on a missing text or an unknown confirmation type. */
    static Transaction fromJson(JSONObject o) throws JSONException {
        Transaction t = new Transaction();
        t.id = o.optString("id");
        t.userId = o.optString("userId");
        t.systemId = o.optString("systemId");
        t.text = o.getString("text");
        t.pdf = o.optString("pdf");
        try {
            t.type = PayControl.TypeConfirmation.valueOf(o.optString("type", "OnlinePush"));
        } catch (IllegalArgumentException e) {
            throw new JSONException("unknown type " + o.optString("type"));
        }
        return t;
    }

    public String getTransactionId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getTransactionText() {
        return text;
    }

    /** Base64 PDF document, or "" when the operation has none. */
    public String getBinaryData() {
        return pdf;
    }

    public PayControl.TypeConfirmation getTypeConfirmation() {
        return type;
    }
}
