// Stand-in for the outside SDK: a read-only snapshot of one stored key, as listed by PayControl.listKeys.
package com.altatro.paycontrol.sdk;

import org.json.JSONObject;

import java.io.Serializable;

public class KeyInfo implements Serializable {
    private final String keyId;
    private final String keyName;
    private final String userId;
    private final String systemId;
    private final String url;
    private final String expirationDate;
    private final int passwordPolicy;
    private final boolean denyOS;

    KeyInfo(JSONObject r) {
        keyId = r.optString("id");
        keyName = r.optString("name");
        userId = r.optString("userId");
        systemId = r.optString("systemId");
        url = r.optString("url");
        expirationDate = r.optString("expires");
        passwordPolicy = r.optInt("policy");
        denyOS = r.optBoolean("denyOS");
    }

    public String getKeyID() {
        return keyId;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getUserId() {
        return userId;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getInteractionExternalURL() {
        return url;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public int getPasswordPolicy() {
        return passwordPolicy;
    }

    public boolean isDenyStoreWithOSProtection() {
        return denyOS;
    }
}
