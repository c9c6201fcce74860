// Stand-in for the outside SDK: an operational key, either freshly imported from a key QR (its
// secret held in the object until store()) or loaded from storage (secret encrypted under the
// password; the unlocked secret lives in a static map per storage key id, shared by all copies).
package com.altatro.paycontrol.sdk;

import android.util.Base64;

import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PCKey implements Serializable {
    static final String QR_PREFIX = "PCKEY:";
    static final int ERR_LOCKED = 9;
    private static final Map<String, byte[]> HANDLES = new ConcurrentHashMap<>();

    private String keyId;
    private String kid;
    private String name;
    private String userId;
    private String systemId;
    private String url;
    private String confirmUrl;
    private int policy;
    private boolean denyOS;
    private boolean withFingerprint;
    private boolean deviceInfo;
    private boolean sim;
    private boolean location;
    private int interval;
    private String expires;
    private String pushToken;
    private String check;
    private int parts;
    private byte[] secret;

    private PCKey() {
    }

    /** Parses a key QR; null when it is not one or its secret does not match its check value. */
    static PCKey fromQR(String qr) {
        if (qr == null || !qr.startsWith(QR_PREFIX)) return null;
        try {
            JSONObject o = new JSONObject(new String(Base64.decode(qr.substring(QR_PREFIX.length()), Base64.NO_WRAP),
                    StandardCharsets.UTF_8));
            PCKey k = new PCKey();
            k.readFields(o);
            k.kid = o.getString("kid");
            k.check = o.getString("check");
            k.parts = o.optInt("parts", 1);
            k.secret = Base64.decode(o.getString("secret"), Base64.NO_WRAP);
            if (k.parts == 1 && !k.check.equals(checkOf(k.secret))) return null;
            if (k.secret.length != (k.parts == 1 ? 32 : 16)) return null;
            return k;
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    static PCKey fromRecord(JSONObject r) {
        PCKey k = new PCKey();
        k.readFields(r);
        k.keyId = r.optString("id");
        k.kid = r.optString("kid");
        k.name = r.optString("name");
        k.pushToken = r.optString("token", null);
        k.parts = 1;
        return k;
    }

    private void readFields(JSONObject o) {
        userId = o.optString("userId");
        systemId = o.optString("systemId");
        url = o.optString("url");
        confirmUrl = o.optString("confirmUrl");
        policy = o.optInt("policy");
        denyOS = o.optBoolean("denyOS");
        withFingerprint = o.optBoolean("withFingerprint");
        deviceInfo = o.optBoolean("deviceInfo");
        sim = o.optBoolean("sim");
        location = o.optBoolean("location");
        interval = o.optInt("interval", 60);
        expires = o.optString("expires");
    }

    private static String checkOf(byte[] secret) {
        return KeyStorage.hex(KeyStorage.sha256(secret)).substring(0, 8);
    }

    /** The secret usable for codes and server calls: the object's own or the unlocked one. */
    byte[] currentSecret() {
        if (secret != null) return secret;
        return keyId == null ? null : HANDLES.get(keyId);
    }

    String getServerKeyId() {
        return kid;
    }

    /** Remembers a token the server accepted, in the object and in the stored record. */
    void rememberPushToken(String token) {
        pushToken = token;
        if (keyId == null) return;
        JSONObject r = KeyStorage.find(keyId);
        try {
            if (r != null) {
                r.put("token", token);
                KeyStorage.update(r);
            }
        } catch (JSONException ignored) {
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getKeyName() {
        return name;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getInteractionExternalURL() {
        return url;
    }

    public String getOnlineConfirmURL() {
        return confirmUrl;
    }

    public int getPasswordPolicy() {
        return policy;
    }

    public boolean isDenyStoreWithOSProtection() {
        return denyOS;
    }

    public boolean isWithFingerPrint() {
        return withFingerprint;
    }

    public boolean isCollectDeviceInfo() {
        return deviceInfo;
    }

    public boolean isCollectSIMInfo() {
        return sim;
    }

    public boolean isCollectLocation() {
        return location;
    }

    public String getRegisteredPushToken() {
        JSONObject r = keyId == null ? null : KeyStorage.find(keyId);
        return r != null ? r.optString("token", null) : pushToken;
    }

    public int getCodeExpirationInterval(PayControl.PCCodeType type) {
        return interval;
    }

    /** 0 when the key is complete; otherwise the number of parts still expected. */
    public int isCompleted() {
        return parts == 1 ? 0 : parts - 1;
    }

    /** Adds the typed second part (32 hex chars = the last 16 secret bytes): 0, or 12 on mismatch. */
    public int combineKey(String part) {
        if (parts != 2 || part == null || !part.trim().matches("[0-9a-fA-F]{32}")) return 12;
        String h = part.trim();
        byte[] full = Arrays.copyOf(secret, 32);
        for (int i = 0; i < 16; i++) full[16 + i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        if (!check.equals(checkOf(full))) return 12;
        secret = full;
        parts = 1;
        return 0;
    }

    /** Stores the key under a new storage id, encrypted under password; 0 or a PCError type. */
    public int store(String keyName, String password) {
        if (keyName == null || keyName.trim().isEmpty()) return 6;
        if (password == null || password.isEmpty()) return 7;
        if (isCompleted() != 0) return 12;
        byte[] s = currentSecret();
        if (s == null) return ERR_LOCKED;
        try {
            synchronized (KeyStorage.class) {
                JSONArray records = KeyStorage.load();
                if (nameTaken(records, keyName, null)) return 11;
                String id = UUID.randomUUID().toString();
                JSONObject r = new JSONObject();
                r.put("id", id).put("kid", kid).put("name", keyName).put("userId", userId).put("systemId", systemId)
                        .put("url", url).put("confirmUrl", confirmUrl).put("policy", policy).put("denyOS", denyOS)
                        .put("withFingerprint", withFingerprint).put("deviceInfo", deviceInfo).put("sim", sim)
                        .put("location", location).put("interval", interval).put("expires", expires)
                        .put("token", pushToken);
                KeyStorage.encrypt(r, s, password);
                KeyStorage.seal(r);
                records.put(r);
                KeyStorage.save(records);
                HANDLES.put(id, s);
                keyId = id;
                name = keyName;
                secret = null;
            }
            return 0;
        } catch (JSONException | GeneralSecurityException e) {
            return 1;
        }
    }

    private static boolean nameTaken(JSONArray records, String newName, String exceptId) {
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.optJSONObject(i);
            if (!r.optString("id").equals(exceptId) && r.optString("name").equalsIgnoreCase(newName)) return true;
        }
        return false;
    }

    /** 0, 6 (empty name), 11 (another key has this name) or 10 (the stored key is gone). */
    public int rename(String newName) {
        if (newName == null || newName.trim().isEmpty()) return 6;
        if (keyId == null) {
            name = newName;
            return 0;
        }
        try {
            synchronized (KeyStorage.class) {
                JSONArray records = KeyStorage.load();
                if (nameTaken(records, newName, keyId)) return 11;
                int i = KeyStorage.indexOf(records, keyId);
                if (i < 0) return 10;
                JSONObject r = records.getJSONObject(i);
                r.put("name", newName);
                KeyStorage.update(r);
                name = newName;
            }
            return 0;
        } catch (JSONException e) {
            return 10;
        }
    }

    /** Unlocks the stored key: 10 not found, 26 damaged record, 8 wrong password. */
    public void submitPassword(String password, PCSimpleCallback cb) {
        if (keyId == null) {
            if (secret != null) cb.success();
            else cb.error(new PCError(10));
            return;
        }
        JSONObject r = intactRecord(keyId, cb);
        if (r == null) return;
        try {
            HANDLES.put(keyId, KeyStorage.decrypt(r, password == null ? "" : password));
        } catch (JSONException | GeneralSecurityException | IllegalArgumentException e) {
            cb.error(new PCError(8));
            return;
        }
        cb.success();
    }

    /** The stored record of keyId, or null after reporting 10 (not found) or 26 (damaged) to cb. */
    private static JSONObject intactRecord(String keyId, PCSimpleCallback cb) {
        JSONObject r = KeyStorage.find(keyId);
        if (r == null) {
            cb.error(new PCError(10));
        } else if (!KeyStorage.intact(r)) {
            cb.error(new PCError(26));
            r = null;
        }
        return r;
    }

    public boolean hasValidHandle() {
        return currentSecret() != null;
    }

    public void freeHandle() {
        if (keyId != null) HANDLES.remove(keyId);
    }

    /**
     * Re-encrypts the stored key keyId under newPassword; the key must be unlocked. A password
     * that breaks the key's policy is refused with 27.
     */
    public void updatePassword(String keyId, String newPassword, PCSimpleCallback cb) {
        if (newPassword == null || newPassword.isEmpty()) {
            cb.error(new PCError(7));
            return;
        }
        String rule = policy == 2 ? "(?=.*\\p{L})(?=.*\\p{Nd}).{8,}"
                : policy == 3 ? "(?=.*\\p{Lu})(?=.*\\p{Ll})(?=.*\\p{Nd}).{8,}" : ".{6,}";
        if (!newPassword.matches("(?s)" + rule)) {
            cb.error(new PCError(27));
            return;
        }
        byte[] s = HANDLES.get(keyId);
        if (s == null) {
            cb.error(new PCError(ERR_LOCKED));
            return;
        }
        JSONObject r = intactRecord(keyId, cb);
        if (r == null) return;
        try {
            KeyStorage.encrypt(r, s, newPassword);
            if (!KeyStorage.update(r)) {
                cb.error(new PCError(10));
                return;
            }
        } catch (JSONException | GeneralSecurityException e) {
            cb.error(new PCError(26));
            return;
        }
        cb.success();
    }
}
