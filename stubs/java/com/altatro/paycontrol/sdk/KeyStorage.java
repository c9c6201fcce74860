// Stand-in for the outside SDK: key persistence in the SDK's own private SharedPreferences file
// "com.altatro.paycontrol.sdk" ("keys" = JSON array of key records, "install_id" = random install id),
// the password encryption of key secrets (PBKDF2 + AES/GCM) and the record checksum.
package com.altatro.paycontrol.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class KeyStorage {
    static final String PREFS = "com.altatro.paycontrol.sdk";
    private static final String[] SEALED = {"id", "kid", "name", "userId", "systemId", "url", "confirmUrl",
            "policy", "denyOS", "withFingerprint", "deviceInfo", "sim", "location", "interval", "expires",
            "token", "salt", "iv", "data"};
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Context context;

    private KeyStorage() {
    }

    static void init(Context appContext) {
        context = appContext;
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static synchronized JSONArray load() throws JSONException {
        return new JSONArray(prefs().getString("keys", "[]"));
    }

    static synchronized void save(JSONArray records) {
        prefs().edit().putString("keys", records.toString()).commit();
    }

    static int indexOf(JSONArray records, String id) {
        for (int i = 0; i < records.length(); i++) {
            if (records.optJSONObject(i).optString("id").equals(id)) return i;
        }
        return -1;
    }

    /** The record of the stored key, or null when there is none (or storage is unreadable). */
    static JSONObject find(String id) {
        try {
            JSONArray records = load();
            int i = indexOf(records, id);
            return i < 0 ? null : records.getJSONObject(i);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Replaces the record with the same id (after resealing it); returns false when it is gone. */
    static synchronized boolean update(JSONObject record) throws JSONException {
        JSONArray records = load();
        int i = indexOf(records, record.getString("id"));
        if (i < 0) return false;
        seal(record);
        records.put(i, record);
        save(records);
        return true;
    }

    static synchronized String installId() {
        String id = prefs().getString("install_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs().edit().putString("install_id", id).commit();
        }
        return id;
    }

    static void seal(JSONObject record) throws JSONException {
        record.put("sum", checksum(record));
    }

    static boolean intact(JSONObject record) {
        return checksum(record).equals(record.optString("sum"));
    }

    private static String checksum(JSONObject record) {
        StringBuilder sb = new StringBuilder();
        for (String f : SEALED) sb.append(record.opt(f)).append('\n');
        return hex(sha256(sb.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** Puts salt, iv and the encrypted secret into the record. */
    static void encrypt(JSONObject record, byte[] secret, String password) throws JSONException, GeneralSecurityException {
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, derive(password, salt), new GCMParameterSpec(128, iv));
        record.put("salt", Base64.encodeToString(salt, Base64.NO_WRAP));
        record.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
        record.put("data", Base64.encodeToString(c.doFinal(secret), Base64.NO_WRAP));
    }

    /** Throws GeneralSecurityException when the password is wrong (GCM tag mismatch). */
    static byte[] decrypt(JSONObject record, String password) throws JSONException, GeneralSecurityException {
        byte[] salt = Base64.decode(record.getString("salt"), Base64.NO_WRAP);
        byte[] iv = Base64.decode(record.getString("iv"), Base64.NO_WRAP);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, derive(password, salt), new GCMParameterSpec(128, iv));
        return c.doFinal(Base64.decode(record.getString("data"), Base64.NO_WRAP));
    }

    private static SecretKeySpec derive(String password, byte[] salt) throws GeneralSecurityException {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] k = f.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1000, 256)).getEncoded();
        return new SecretKeySpec(k, "AES");
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
