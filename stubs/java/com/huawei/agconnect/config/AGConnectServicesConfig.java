// Stand-in for AppGallery Connect's config reader: reads a "/"-separated path (e.g. "client/app_id") from the app's assets/agconnect-services.json.
package com.huawei.agconnect.config;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AGConnectServicesConfig {

    private static final String FILE = "agconnect-services.json";

    private final Context context;

    private AGConnectServicesConfig(Context context) {
        this.context = context;
    }

    public static AGConnectServicesConfig fromContext(Context context) {
        return new AGConnectServicesConfig(context);
    }

    /** The value at path, or null when the file or the path is missing. */
    public String getString(String path) {
        try {
            InputStream in = context.getAssets().open(FILE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } finally {
                in.close();
            }
            Object node = new JSONObject(new String(out.toByteArray(), "UTF-8"));
            for (String part : path.split("/")) {
                if (!(node instanceof JSONObject) || !((JSONObject) node).has(part)) return null;
                node = ((JSONObject) node).get(part);
            }
            return String.valueOf(node);
        } catch (Exception e) {
            return null;
        }
    }
}
