// Stand-in for the bank's server, for tests and local runs (not part of the app).
// It issues keys (key QR with a random secret, optionally split in two parts) and operations
// (operation QR), answers the SDK's signed calls (device and fingerprint registration, unsigned
// wrong-password reports, pending operations, one operation, confirm/decline by the push channel and by the
// online-confirm URL), checks full and short codes with the key's secret and serves skin archives
// from <dataDir>/skin/<systemId>. Key QR "PCKEY:" / operation QR "PCOP:" + Base64 JSON; codes are
// HmacSHA256 of the operation with the key's secret per time step. State lives in memory only.
// JSON in and out with org.json (android-all's). Run: java -cp <android-all jar>
// stubs/server/StubServer.java <port|0> <dataDir>; binds 127.0.0.1 only and prints
// "StubServer listening on <port>" when ready.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8;
    static final SecureRandom RND = new SecureRandom();
    static final Set<String> SDK_PATHS = Set.of("/register-device", "/register-fingerprint", "/password-invalid",
            "/transactions", "/transaction", "/confirm", "/decline", "/online/confirm", "/online/decline");

    static final class Key {
        String kid, userId, systemId, token = "", service = "", fingerprint = "";
        byte[] secret;
        int interval, invalidPasswords;
    }

    static final class Op {
        String id, userId, systemId, text, pdf, type, state = "pending", channel = "";
        final List<String> codes = new ArrayList<>();
    }

    record Reply(int status, String type, byte[] body) { }

    static final Map<String, Key> keys = new LinkedHashMap<>();
    static final Map<String, Op> ops = new LinkedHashMap<>();
    static Path dataDir;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        dataDir = Paths.get(args.length > 1 ? args[1] : ".");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("StubServer listening on " + server.getAddress().getPort());
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            synchronized (StubServer.class) {
                r = route(ex, in);
            }
        } catch (Exception e) {
            boolean bad = e instanceof IllegalArgumentException || e instanceof JSONException;
            r = text(bad ? 400 : 500, String.valueOf(e.getMessage()));
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body());
        }
    }

    static Reply route(HttpExchange ex, byte[] in) throws Exception {
        String method = ex.getRequestMethod(), p = ex.getRequestURI().getPath();
        if (method.equals("GET")) {
            if (p.startsWith("/skin/")) return skin(p.substring(6));
            if (p.startsWith("/admin/key/")) {
                Key k = keys.get(p.substring(11));
                return k == null ? text(404, "unknown key") : json(200, keyInfo(k));
            }
            if (p.startsWith("/admin/operation/")) {
                Op op = ops.get(p.substring(17));
                if (op == null) return text(404, "unknown operation");
                Map<String, Object> m = opJson(op);
                m.put("state", op.state);
                m.put("channel", op.channel);
                m.put("codes", op.codes);
                return json(200, m);
            }
            return text(404, "not found");
        }
        if (!method.equals("POST")) return text(405, "method not allowed");
        JSONObject b = in.length == 0 ? new JSONObject() : new JSONObject(new String(in, UTF8));
        switch (p) {
            case "/admin/key": return newKey(b, ex);
            case "/admin/operation": return newOp(b);
            case "/admin/offline-check": return offlineCheck(b);
            default: break;
        }
        if (!SDK_PATHS.contains(p)) return text(404, "not found");
        Key k = keys.get(str(b, "kid", ""));
        if (k == null) return text(401, "unknown key");
        // A wrong-password report comes from a locked key, which cannot sign.
        if (!p.equals("/password-invalid") && !signed(k, b, p)) return text(401, "bad signature");
        switch (p) {
            case "/register-device":
                k.token = str(b, "token", "");
                k.service = str(b, "service", "");
                return json(200, Map.of());
            case "/register-fingerprint":
                String fp = str(b, "fingerprint", "");
                if (!k.fingerprint.isEmpty() && !k.fingerprint.equals(fp)) return json(409, Map.of("code", 8));
                k.fingerprint = fp;
                return json(200, Map.of());
            case "/password-invalid":
                k.invalidPasswords++;
                return json(200, Map.of());
            case "/transactions":
                List<String> ids = new ArrayList<>();
                for (Op op : ops.values()) {
                    if (op.userId.equals(k.userId) && op.state.equals("pending")) ids.add(op.id);
                }
                return json(200, Map.of("ids", ids));
            case "/transaction": {
                Op op = userOp(k, b);
                return op == null ? text(404, "unknown operation") : json(200, opJson(op));
            }
            default:
                return decide(k, b, p);
        }
    }

    /** sig = hex HmacSHA256(secret, kid \n ts \n path), path being the request's full path. */
    static boolean signed(Key k, JSONObject b, String path) throws Exception {
        String ts = str(b, "ts", null), sig = str(b, "sig", "").toLowerCase();
        if (ts == null) return false;
        byte[] want = hex(hmac(k.secret, k.kid + "\n" + ts + "\n" + path)).getBytes(UTF8);
        return MessageDigest.isEqual(want, sig.getBytes(UTF8));
    }

    static Op userOp(Key k, JSONObject b) {
        Op op = ops.get(str(b, "id", ""));
        return op != null && op.userId.equals(k.userId) ? op : null;
    }

    static Reply decide(Key k, JSONObject b, String path) throws Exception {
        Op op = userOp(k, b);
        if (op == null) return text(404, "unknown operation");
        String action = path.endsWith("/confirm") ? "confirm" : "decline", code = str(b, "code", "");
        op.codes.add(code);
        if (!op.state.equals("pending")) return text(409, "Операция уже обработана");
        if (!fullCodeOk(op, action, code)) return text(400, "Неверный код подтверждения");
        op.state = action.equals("confirm") ? "confirmed" : "declined";
        op.channel = path.startsWith("/online/") ? "url" : "push";
        return json(200, Map.of());
    }

    /** Full code = kid:T:hex(mac), kid being a key of the op's user, |T - Tnow| <= 1. */
    static boolean fullCodeOk(Op op, String action, String code) throws Exception {
        String[] parts = code.split(":", 3);
        if (parts.length != 3) return false;
        Key k = keys.get(parts[0]);
        if (k == null || !k.userId.equals(op.userId)) return false;
        long t;
        try {
            t = Long.parseLong(parts[1]);
        } catch (NumberFormatException e) {
            return false;
        }
        if (Math.abs(t - now(k)) > 1) return false;
        return MessageDigest.isEqual(hex(codeMac(k, op, action, t)).getBytes(UTF8), parts[2].getBytes(UTF8));
    }

    static Reply offlineCheck(JSONObject b) throws Exception {
        Op op = ops.get(str(b, "id", ""));
        if (op == null) return text(404, "unknown operation");
        String action = str(b, "op", "confirm"), code = str(b, "code", "");
        boolean ok = false;
        for (Key k : keys.values()) {
            if (!k.userId.equals(op.userId)) continue;
            long t = now(k);
            ok |= shortCode(codeMac(k, op, action, t)).equals(code)
                    || shortCode(codeMac(k, op, action, t - 1)).equals(code);
        }
        return json(200, Map.of("ok", ok));
    }

    static long now(Key k) {
        return System.currentTimeMillis() / 1000 / k.interval;
    }

    static byte[] codeMac(Key k, Op op, String action, long t) throws Exception {
        String pdfHash = hex(MessageDigest.getInstance("SHA-256").digest(op.pdf.getBytes(UTF8)));
        return hmac(k.secret, action + "\n" + op.id + "\n" + op.text + "\n" + pdfHash + "\n" + t);
    }

    static String shortCode(byte[] mac) {
        int v = ((mac[0] & 0xff) << 24 | (mac[1] & 0xff) << 16 | (mac[2] & 0xff) << 8 | (mac[3] & 0xff)) & 0x7fffffff;
        return String.format("%06d", v % 1_000_000);
    }

    static Reply newKey(JSONObject b, HttpExchange ex) throws Exception {
        Key k = new Key();
        k.kid = hex(random(8));
        k.userId = required(b, "userId");
        k.systemId = str(b, "systemId", "");
        k.interval = Integer.parseInt(str(b, "interval", "60"));
        k.secret = random(32);
        if (k.interval <= 0) throw new IllegalArgumentException("interval must be positive");
        int parts = Integer.parseInt(str(b, "parts", "1"));
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
        Map<String, Object> q = map("kid", k.kid, "userId", k.userId, "systemId", k.systemId, "url", base,
                "confirmUrl", base + "/online", "policy", Integer.parseInt(str(b, "policy", "0")));
        for (String flag : new String[] {"denyOS", "withFingerprint", "deviceInfo", "sim", "location"}) {
            q.put(flag, Boolean.parseBoolean(str(b, flag, "false")));
        }
        q.put("interval", k.interval);
        q.put("expires", str(b, "expires", LocalDate.now().plusYears(1).toString()));
        byte[] shown = parts == 2 ? Arrays.copyOf(k.secret, 16) : k.secret;
        q.put("secret", Base64.getEncoder().encodeToString(shown));
        q.put("parts", parts == 2 ? 2 : 1);
        q.put("check", hex(MessageDigest.getInstance("SHA-256").digest(k.secret)).substring(0, 8));
        keys.put(k.kid, k);
        String qr = "PCKEY:" + Base64.getEncoder().encodeToString(new JSONObject(q).toString().getBytes(UTF8));
        Map<String, Object> r = map("kid", k.kid, "qr", qr);
        if (parts == 2) r.put("part2", hex(Arrays.copyOfRange(k.secret, 16, 32)));
        return json(200, r);
    }

    static Reply newOp(JSONObject b) {
        Op op = new Op();
        op.id = hex(random(6));
        op.userId = required(b, "userId");
        op.text = required(b, "text");
        op.pdf = str(b, "pdf", "");
        op.type = str(b, "type", "OnlinePush");
        String system = "";
        for (Key k : keys.values()) if (k.userId.equals(op.userId)) system = k.systemId;
        op.systemId = str(b, "systemId", system);
        ops.put(op.id, op);
        String qr = "PCOP:" + Base64.getEncoder().encodeToString(new JSONObject(opJson(op)).toString().getBytes(UTF8));
        return json(200, Map.of("id", op.id, "qr", qr));
    }

    static Map<String, Object> opJson(Op op) {
        return map("id", op.id, "userId", op.userId, "systemId", op.systemId, "text", op.text, "pdf", op.pdf,
                "type", op.type);
    }

    static Map<String, Object> keyInfo(Key k) {
        return map("kid", k.kid, "userId", k.userId, "systemId", k.systemId, "token", k.token, "service", k.service,
                "fingerprint", k.fingerprint, "invalidPasswords", k.invalidPasswords);
    }

    /** An ordered map from alternating names and values. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int n = 0; n < kv.length; n += 2) m.put((String) kv[n], kv[n + 1]);
        return m;
    }

    static Reply skin(String systemId) throws IOException {
        if (systemId.isEmpty() || systemId.contains("/") || systemId.contains("\\") || systemId.startsWith(".")) {
            return text(404, "no skin");
        }
        Path f = dataDir.resolve("skin").resolve(systemId);
        if (!Files.isRegularFile(f)) return text(404, "no skin");
        return new Reply(200, "application/zip", Files.readAllBytes(f));
    }

    // ---- small helpers ----

    static String str(JSONObject b, String name, String def) {
        return b.isNull(name) ? def : b.opt(name).toString();
    }

    static String required(JSONObject b, String name) {
        String v = str(b, name, null);
        if (v == null) throw new IllegalArgumentException("missing " + name);
        return v;
    }

    static byte[] random(int n) {
        byte[] r = new byte[n];
        RND.nextBytes(r);
        return r;
    }

    static byte[] hmac(byte[] secret, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return mac.doFinal(data.getBytes(UTF8));
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static Reply json(int status, Map<String, ?> body) {
        return new Reply(status, "application/json; charset=utf-8", new JSONObject(body).toString().getBytes(UTF8));
    }

    static Reply text(int status, String body) {
        return new Reply(status, "text/plain; charset=utf-8", body.getBytes(UTF8));
    }
}
