// Stand-in for the outside SDK: one signed JSON POST to the key's server over HttpURLConnection,
// run on a background thread; the outcome is delivered on the main looper. Body gets "kid", "ts" and
// "sig" = hex HmacSHA256(secret, kid + "\n" + ts + "\n" + URL path) (no sig on /password-invalid).
// Connection failure -> PCISError 1, HTTP 409 -> 8, other non-2xx (or an unreadable answer) -> 3 with
// the code and the body text.
package com.altatro.paycontrol.sdk;

import android.os.Handler;
import android.os.Looper;

import com.altatro.paycontrol.sdk.utils.PCISError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

abstract class ServerCall<T> {

    /** Turns a 2xx answer body into the result (background thread). */
    abstract T parse(String body) throws JSONException;

    abstract void success(T result);

    abstract void error(PCISError error);

    void start(PCKey key, String base, String path, final JSONObject body) {
        final Handler main = new Handler(Looper.getMainLooper());
        final byte[] secret = key.currentSecret();
        final String kid = key.getServerKeyId();
        final String url = (base == null ? "" : base) + path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                PCISError err = null;
                T result = null;
                String text = "";
                int code = 0;
                try {
                    // A wrong-password report comes from a locked key: it goes unsigned.
                    if (secret == null && !path.equals("/password-invalid")) {
                        err = new PCISError(3, 401, "Ключ не разблокирован");
                    } else {
                        String ts = String.valueOf(System.currentTimeMillis());
                        URL u = new URL(url);
                        body.put("kid", kid).put("ts", ts);
                        if (secret != null) body.put("sig", sign(secret, kid + "\n" + ts + "\n" + u.getPath()));
                        HttpURLConnection c = (HttpURLConnection) u.openConnection();
                        try {
                            c.setConnectTimeout(10000);
                            c.setReadTimeout(20000);
                            c.setRequestMethod("POST");
                            c.setDoOutput(true);
                            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                            OutputStream out = c.getOutputStream();
                            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                            out.close();
                            code = c.getResponseCode();
                            text = read(code >= 400 ? c.getErrorStream() : c.getInputStream());
                        } finally {
                            c.disconnect();
                        }
                        if (code == 409) err = new PCISError(8, code, text);
                        else if (code < 200 || code > 299) err = new PCISError(3, code, text);
                        else result = parse(text);
                    }
                } catch (IOException e) {
                    err = new PCISError(1, 0, String.valueOf(e.getMessage()));
                } catch (JSONException | GeneralSecurityException e) {
                    err = new PCISError(3, code, text);
                }
                final PCISError fe = err;
                final T fr = result;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fe != null) error(fe);
                        else success(fr);
                    }
                });
            }
        }).start();
    }

    private static String sign(byte[] secret, String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return KeyStorage.hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }
}
