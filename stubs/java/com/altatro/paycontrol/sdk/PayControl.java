// Stand-in for the outside SDK: the singleton entry point. Local members (keys, QR reading, codes,
// device checks) call back before they return; do* members talk to the key's server (ServerCall).
// Codes: T = floor(unix seconds / interval), mac = HmacSHA256(secret, op\nid\ntext\nhex(sha256(pdf))\nT),
// short code = (first 4 mac bytes & 0x7fffffff) % 10^length, full code = kid:T:hex(mac).
package com.altatro.paycontrol.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.altatro.paycontrol.sdk.utils.PCCalculateConfirmationCodeCallback;
import com.altatro.paycontrol.sdk.utils.PCCalculateDeclineCodeCallback;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCISError;
import com.altatro.paycontrol.sdk.utils.PCISListTransactionsCallback;
import com.altatro.paycontrol.sdk.utils.PCISSimpleCallback;
import com.altatro.paycontrol.sdk.utils.PCISTransactionDataCallback;
import com.altatro.paycontrol.sdk.utils.PCListKeysCallback;
import com.altatro.paycontrol.sdk.utils.PCProcessQRScanResultCallback;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;
import com.altatro.paycontrol.sdk.utils.PCTransactionInfoCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PayControl {
    public enum TypeConfirmation {
        OnlineUrl,
        OnlinePush,
        Offline
    }

    public enum PCCodeType {
        PC_CODE_TYPE_HMAC
    }

    private static volatile PayControl instance;
    private final Context context;

    private PayControl(Context context) {
        this.context = context;
    }

    static PayControl init(Context context) {
        KeyStorage.init(context.getApplicationContext());
        instance = new PayControl(context.getApplicationContext());
        return instance;
    }

    public static PayControl getInstance() {
        return instance;
    }

    public void setLogging(int level) {
        DebugLog.level = level;
    }

    /** Nothing runs in the background between calls, so there is nothing to suspend. */
    public void pause() {
    }

    public void resume() {
    }

    public boolean isEmpty() {
        try {
            return KeyStorage.load().length() == 0;
        } catch (JSONException e) {
            return true;
        }
    }

    public void listKeys(PCListKeysCallback cb) {
        KeyInfo[] keys;
        try {
            JSONArray records = KeyStorage.load();
            keys = new KeyInfo[records.length()];
            for (int i = 0; i < keys.length; i++) keys[i] = new KeyInfo(records.getJSONObject(i));
        } catch (JSONException e) {
            cb.error(new PCError(1));
            return;
        }
        cb.success(keys);
    }

    public PCKey importFromStorage(String keyId) {
        JSONObject r = KeyStorage.find(keyId);
        return r == null ? null : PCKey.fromRecord(r);
    }

    public PCKey importFromQRValue(String qrText) {
        return PCKey.fromQR(qrText);
    }

    public void deleteKey(String keyId, PCSimpleCallback cb) {
        try {
            synchronized (KeyStorage.class) {
                JSONArray records = KeyStorage.load();
                int i = KeyStorage.indexOf(records, keyId);
                if (i < 0) {
                    cb.error(new PCError(10));
                    return;
                }
                records.remove(i);
                KeyStorage.save(records);
            }
        } catch (JSONException e) {
            cb.error(new PCError(1));
            return;
        }
        cb.success();
    }

    public void scanQR(String title, String text, String localizationMsgs, Activity activity,
                       PCProcessQRScanResultCallback cb) {
        ScanResultDispatcher.setListener(cb);
        Intent intent = new Intent(activity, PCQRScannerActivity.class);
        intent.putExtra(PCQRScannerActivity.QR_TITLE, title);
        intent.putExtra(PCQRScannerActivity.QR_TEXT, text);
        intent.putExtra(PCQRScannerActivity.QR_LOCALIZATION_MSG, localizationMsgs);
        activity.startActivity(intent);
    }

    public void getTransactionInfo(String qrText, PCTransactionInfoCallback cb) {
        Transaction t = Transaction.fromQR(qrText);
        if (t == null) cb.error(new PCError(0));
        else cb.success(t);
    }

    public void calculateConfirmationCode(PCKey key, Transaction tx, int length, PCCalculateConfirmationCodeCallback cb) {
        String[] codes;
        try {
            codes = codes("confirm", key, tx, length);
        } catch (GeneralSecurityException e) {
            cb.error(new PCError(1));
            return;
        }
        if (codes == null) cb.error(new PCError(PCKey.ERR_LOCKED));
        else cb.success(codes[0], codes[1]);
    }

    public void calculateDeclineCode(PCKey key, Transaction tx, int length, PCCalculateDeclineCodeCallback cb) {
        String[] codes;
        try {
            codes = codes("decline", key, tx, length);
        } catch (GeneralSecurityException e) {
            cb.error(new PCError(1));
            return;
        }
        if (codes == null) cb.error(new PCError(PCKey.ERR_LOCKED));
        else cb.success(codes[0], codes[1]);
    }

    /** {short code, full code}, or null when the key is locked. */
    private static String[] codes(String op, PCKey key, Transaction tx, int length) throws GeneralSecurityException {
        byte[] secret = key.currentSecret();
        if (secret == null) return null;
        long t = System.currentTimeMillis() / 1000L / key.getCodeExpirationInterval(PCCodeType.PC_CODE_TYPE_HMAC);
        String id = tx.getTransactionId() == null ? "" : tx.getTransactionId();
        String pdf = tx.getBinaryData() == null ? "" : tx.getBinaryData();
        String data = op + "\n" + id + "\n" + tx.getTransactionText() + "\n"
                + KeyStorage.hex(KeyStorage.sha256(pdf.getBytes(StandardCharsets.UTF_8))) + "\n" + t;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        byte[] m = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        long bin = (((m[0] & 0xffL) << 24) | ((m[1] & 0xffL) << 16) | ((m[2] & 0xffL) << 8) | (m[3] & 0xffL)) & 0x7fffffffL;
        long mod = 1;
        for (int i = 0; i < length; i++) mod *= 10;
        StringBuilder code = new StringBuilder(Long.toString(bin % mod));
        while (code.length() < length) code.insert(0, '0');
        return new String[]{code.toString(), key.getServerKeyId() + ":" + t + ":" + KeyStorage.hex(m)};
    }

    public void doRegisterDevice(final PCKey key, final PushNotificationData push, final PCISSimpleCallback cb) {
        JSONObject body = new JSONObject();
        try {
            body.put("token", push.getToken());
            body.put("service", push.getServiceType() == null ? null : push.getServiceType().name());
        } catch (JSONException ignored) {
        }
        new ServerCall<Object>() {
            Object parse(String b) {
                return b;
            }

            void success(Object r) {
                key.rememberPushToken(push.getToken());
                cb.success();
            }

            void error(PCISError e) {
                cb.error(e);
            }
        }.start(key, key.getInteractionExternalURL(), "/register-device", body);
    }

    public void doRegisterFingerprint(PCKey key, String deviceFingerprint, PCISSimpleCallback cb) {
        JSONObject body = new JSONObject();
        try {
            body.put("fingerprint", deviceFingerprint);
        } catch (JSONException ignored) {
        }
        simple(key, key.getInteractionExternalURL(), "/register-fingerprint", body, cb);
    }

    public void doSendPasswordInvalid(PCKey key, PCISSimpleCallback cb) {
        JSONObject body = new JSONObject();
        try {
            body.put("model", Build.MODEL).put("os", Build.VERSION.RELEASE).put("fingerprint", getFingerPrint(8));
        } catch (JSONException ignored) {
        }
        simple(key, key.getInteractionExternalURL(), "/password-invalid", body, cb);
    }

    public void doGetTransactionsList(PCKey key, final PCISListTransactionsCallback cb) {
        new ServerCall<String[]>() {
            String[] parse(String b) throws JSONException {
                JSONArray ids = new JSONObject(b).getJSONArray("ids");
                String[] out = new String[ids.length()];
                for (int i = 0; i < out.length; i++) out[i] = ids.getString(i);
                return out;
            }

            void success(String[] r) {
                cb.success(r);
            }

            void error(PCISError e) {
                cb.error(e);
            }
        }.start(key, key.getInteractionExternalURL(), "/transactions", new JSONObject());
    }

    public void doGetTransactionData(PCKey key, String transactionId, final PCISTransactionDataCallback cb) {
        new ServerCall<Transaction>() {
            Transaction parse(String b) throws JSONException {
                return Transaction.fromJson(new JSONObject(b));
            }

            void success(Transaction r) {
                cb.success(r);
            }

            void error(PCISError e) {
                cb.error(e);
            }
        }.start(key, key.getInteractionExternalURL(), "/transaction", idAndCode(transactionId, null));
    }

    /** The 4th argument is unused (callers always pass null). */
    public void doSendConfirmationCodeByUrl(PCKey key, String transactionId, String fullCode, Object unused,
                                            PCISSimpleCallback cb) {
        simple(key, key.getOnlineConfirmURL(), "/confirm", idAndCode(transactionId, fullCode), cb);
    }

    public void doSendConfirmationCodeByPush(PCKey key, String transactionId, String fullCode, Object unused,
                                             PCISSimpleCallback cb) {
        simple(key, key.getInteractionExternalURL(), "/confirm", idAndCode(transactionId, fullCode), cb);
    }

    public void doSendDeclineCodeByUrl(PCKey key, String transactionId, String fullCode, PCISSimpleCallback cb) {
        simple(key, key.getOnlineConfirmURL(), "/decline", idAndCode(transactionId, fullCode), cb);
    }

    public void doSendDeclineCodeByPush(PCKey key, String transactionId, String fullCode, PCISSimpleCallback cb) {
        simple(key, key.getInteractionExternalURL(), "/decline", idAndCode(transactionId, fullCode), cb);
    }

    private static JSONObject idAndCode(String id, String code) {
        JSONObject body = new JSONObject();
        try {
            body.put("id", id).put("code", code);
        } catch (JSONException ignored) {
        }
        return body;
    }

    private static void simple(PCKey key, String base, String path, JSONObject body, final PCISSimpleCallback cb) {
        new ServerCall<Object>() {
            Object parse(String b) {
                return b;
            }

            void success(Object r) {
                cb.success();
            }

            void error(PCISError e) {
                cb.error(e);
            }
        }.start(key, base, path, body);
    }

    /** n groups of 4 upper-case hex digits (at most 16) of SHA-256 over this install's random id. */
    public String getFingerPrint(int n) {
        String h = KeyStorage.hex(KeyStorage.sha256(KeyStorage.installId().getBytes(StandardCharsets.UTF_8)))
                .toUpperCase();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(n, 16); i++) {
            if (i > 0) sb.append('-');
            sb.append(h, 4 * i, 4 * i + 4);
        }
        return sb.toString();
    }

    public boolean isRooted() {
        for (String p : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
                "/su/bin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
                "/system/app/Superuser.apk"}) {
            if (new File(p).exists()) return true;
        }
        // An installed root manager app counts as root too.
        for (String p : new String[]{"com.topjohnwu.magisk", "eu.chainfire.supersu",
                "com.noshufou.android.su", "com.koushikdutta.superuser"}) {
            try {
                context.getPackageManager().getPackageInfo(p, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }

    /** Installed apps (package -> label) that may draw over or read the screen of other apps. */
    public HashMap<String, String> getSpyAppsList() {
        HashMap<String, String> apps = new HashMap<>();
        PackageManager pm = context.getPackageManager();
        for (PackageInfo p : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES)) {
            if (p.packageName.equals(context.getPackageName())) continue;
            boolean spy = p.requestedPermissions != null
                    && (Arrays.asList(p.requestedPermissions).contains(Manifest.permission.SYSTEM_ALERT_WINDOW)
                    || Arrays.asList(p.requestedPermissions).contains(Manifest.permission.BIND_ACCESSIBILITY_SERVICE));
            if (p.services != null) {
                for (ServiceInfo s : p.services) {
                    if (Manifest.permission.BIND_ACCESSIBILITY_SERVICE.equals(s.permission)) spy = true;
                }
            }
            if (spy) {
                apps.put(p.packageName, p.applicationInfo == null ? p.packageName
                        : p.applicationInfo.loadLabel(pm).toString());
            }
        }
        return apps;
    }
}
