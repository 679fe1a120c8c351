/*
 * Stand-in for the two servers the game talks to, which cannot be had here: the platform
 * (https://<target host>/oauth, /conf, /social/api/rest, its pages) and the game's own server
 * (game.sa0006.example: ident codes and payment transactions). One HTTPS server on 127.0.0.1:443
 * answers both; the hosts file in stubs/ points their names here and the build's keystore is both
 * its key and the client's trust store. State is kept in memory and every answer is derived from
 * the request. Errors are {"error":{"code":..,"detail":..}}.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves every request through handle(), which picks the game branch by the Host header (port
 * stripped) and otherwise the platform branch by path, and parses a body as JSON when Content-type
 * starts with application/json, else as a form. The in-memory maps tie the steps together: an
 * ident code registered with kind 1 later yields an auth code, which get_access_token trades for
 * an access token, and social calls find their caller by that token, while each refresh token
 * works once because it is removed when used. start() clears these maps when the server already
 * runs but keeps the id counter, and checkreceipt asks Billing whether it issued the receipt's
 * token for that product.
 */
public final class StubServers {
    static final String GAME_HOST = "game.sa0006.example";
    public static final String IDENT_CODE_URL = "https://" + GAME_HOST + "/ident_code";
    public static final String UPDATE_IDENT_CODE_URL = "https://" + GAME_HOST + "/ident_code/update";
    public static final String PAY_TRAN_URL = "https://" + GAME_HOST + "/payment/%s/transaction";

    static final String[] PAGES = {"avatarshop_url", "coin_complete_url", "coin_select_url", "friend_request_url",
        "group_url", "header_url", "inquiry_url", "invite_url", "item_complete_url", "item_confirm_url",
        "login_url", "message_url", "mypage_url", "register_url"};
    static final Pattern SOCIAL = Pattern.compile("/social/api/rest/v1/([a-z]+)/([^/]+)/(@self|@friends|@all)");

    private static HttpsServer server;

    /** A device as the game server knows it, with its platform user. */
    static final class Account {
        String identCode = UUID.randomUUID().toString();
        String secretKey = UUID.randomUUID().toString();
        boolean approved;
        JSONObject user = new JSONObject();
        JSONObject appData = new JSONObject();
    }

    static final Map<String, Account> byIdentCode = new ConcurrentHashMap<>();
    static final Map<String, Account> byDevice = new ConcurrentHashMap<>();
    static final Map<String, Account> byPfId = new ConcurrentHashMap<>();
    static final Map<String, Account> authCodes = new ConcurrentHashMap<>();
    static final Map<String, Account> accessTokens = new ConcurrentHashMap<>();
    static final Map<String, Account> refreshTokens = new ConcurrentHashMap<>();
    static final Map<String, String> transactions = new ConcurrentHashMap<>();
    static final AtomicInteger ids = new AtomicInteger(1000);

    private StubServers() {
    }

    /** Starts the server, or forgets every device and token when it runs already. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            for (Map<?, ?> state : List.of(byIdentCode, byDevice, byPfId, authCodes, accessTokens, refreshTokens, transactions)) {
                state.clear();
            }
            return;
        }
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", StubServers::handle);
        server.start();
    }

    public static void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The device id a request comes from, as the SDK sends it. */
    private static String device(HttpExchange ex) {
        return String.valueOf(ex.getRequestHeaders().getFirst("DeviceIdentifier"));
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-type");
            JSONObject json = type != null && type.startsWith("application/json") ? new JSONObject(body) : null;
            Map<String, String> form = json == null ? parse(body) : new HashMap<>();
            if (GAME_HOST.equals(host)) {
                game(ex, path, form, json);
            } else if (path.startsWith("/oauth/")) {
                oauth(ex, host, path, q, form);
            } else if (path.equals("/conf/commonsetting")) {
                StringBuilder sb = new StringBuilder();
                for (String key : PAGES) {
                    sb.append(key.startsWith("coin") || key.startsWith("item") ? "2" : "0").append('\t').append(key)
                        .append('\t').append("https://").append(host).append("/page/").append(key.replace("_url", "")).append('\n');
                }
                sb.append("1\tmypage_url\thttps://ios.invalid/\n");
                sb.append("0\ttrusted_domain\t").append(host);
                send(ex, 200, "text/plain", sb.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/social/api/rest/")) {
                social(ex, path, q, json);
            } else {
                error(ex, 404, "404", "not found: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        }
    }

    private static void game(HttpExchange ex, String path, Map<String, String> form, JSONObject json) throws Exception {
        if (path.equals("/ident_code")) {
            Account a = byDevice.get(device(ex));
            if ("2".equals(form.get("kind"))) {
                if (a == null) {
                    error(ex, 404, "404", "ident_code not found.");
                    return;
                }
            } else if ("1".equals(form.get("kind"))) {
                a = new Account();
                String pfId = "pf" + ids.incrementAndGet();
                a.user.put("id", pfId).put("nickname", "player" + pfId.substring(2)).put("grade", 1);
                // 端末がログインを求めるオプション付きで登録された場合は承認ページを経由する
                a.approved = !String.valueOf(form.get("option")).contains("login=required");
                byDevice.put(device(ex), a);
                byIdentCode.put(a.identCode, a);
                byPfId.put(pfId, a);
            } else {
                error(ex, 400, "400", "unknown kind.");
                return;
            }
            json(ex, 201, new JSONObject().put("ident_code", a.identCode).put("secret_key", a.secretKey));
        } else if (path.equals("/ident_code/update")) {
            Account a = byIdentCode.get(String.valueOf(form.get("ident_code")));
            if (a == null || !a.secretKey.equals(form.get("secret_key"))) {
                error(ex, 404, "404", "ident_code not found.");
                return;
            }
            byDevice.put(device(ex), a);
            json(ex, 201, new JSONObject().put("result", "success"));
        } else if (path.startsWith("/payment/") && json != null) {
            String[] parts = path.split("/");
            String action = json.optString("action");
            if ("create".equals(action) && parts.length == 4) {
                JSONArray items = json.optJSONArray("items");
                if (items == null || items.length() == 0 || items.getJSONObject(0).optInt("quantity") <= 0) {
                    error(ex, 400, "400", "no items.");
                    return;
                }
                String id = "tr" + ids.incrementAndGet();
                transactions.put(id, "created");
                json(ex, 201, new JSONObject().put("result", "success").put("status", "created").put("transactionId", id));
            } else if ("close".equals(action) && parts.length == 5 && transactions.containsKey(parts[4])) {
                transactions.put(parts[4], "closed");
                json(ex, 201, new JSONObject().put("result", "success").put("status", "closed").put("transactionId", parts[4]));
            } else {
                error(ex, 400, "400", "invalid transaction request.");
            }
        } else {
            error(ex, 404, "404", "not found: " + path);
        }
    }

    private static void oauth(HttpExchange ex, String host, String path, Map<String, String> q, Map<String, String> form) throws Exception {
        if (path.equals("/oauth/get_auth_code")) {
            Account a = byIdentCode.get(String.valueOf(q.get("ident_code")));
            if (a == null || !a.secretKey.equals(q.get("secret_key"))) {
                error(ex, 400, "401", "invalid ident_code or secret_key.");
            } else if (!a.approved) {
                json(ex, 200, new JSONObject().put("approve_url", "https://" + host + "/oauth/approve?ident_code=" + a.identCode));
            } else {
                redirectWithCode(ex, a, q.get("redirect_uri"));
            }
        } else if (path.equals("/oauth/approve")) {
            // ユーザーが承認ページでログインした
            Account a = byIdentCode.get(String.valueOf(q.get("ident_code")));
            if (a == null) {
                error(ex, 404, "404", "unknown user.");
                return;
            }
            a.approved = true;
            redirectWithCode(ex, a, "app://authcode_callback");
        } else if (path.equals("/oauth/get_access_token") || path.equals("/oauth/reget_access_token")) {
            Account a = byIdentCode.get(String.valueOf(form.get("ident_code")));
            if (a == null || !a.secretKey.equals(form.get("secret_key"))) {
                error(ex, 400, "400", "invalid ident_code or secret_key.");
                return;
            }
            Account granted = "refresh_token".equals(form.get("grant_type"))
                ? refreshTokens.remove(String.valueOf(form.get("refresh_token")))
                : authCodes.get(String.valueOf(form.get("code")));
            if (granted != a) {
                error(ex, 900, "900", "invalid grant.");
                return;
            }
            String access = UUID.randomUUID().toString();
            String refresh = UUID.randomUUID().toString();
            accessTokens.put(access, a);
            refreshTokens.put(refresh, a);
            json(ex, 201, new JSONObject().put("access_token", access).put("token_type", "Bearer")
                .put("expires_in", 3600).put("refresh_token", refresh));
        } else {
            error(ex, 404, "404", "not found: " + path);
        }
    }

    private static void redirectWithCode(HttpExchange ex, Account a, String redirect) throws Exception {
        String code = UUID.randomUUID().toString();
        authCodes.put(code, a);
        ex.getResponseHeaders().add("Location", redirect + "?authorized_code=" + code);
        send(ex, 302, "text/plain", new byte[0]);
    }

    /** Revokes every access token, as the platform does when they expire. */
    public static void expireAccessTokens() {
        accessTokens.clear();
    }

    private static void social(HttpExchange ex, String path, Map<String, String> q, JSONObject json) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Account me = auth == null ? null : accessTokens.get(auth.replaceFirst("^Bearer ", ""));
        Matcher m = SOCIAL.matcher(path);
        if (me == null) {
            error(ex, 401, "401", "invalid access token.");
            return;
        }
        if (!m.matches()) {
            error(ex, 404, "404", "not found: " + path);
            return;
        }
        String api = m.group(1);
        Account who = "@me".equals(m.group(2)) ? me : byPfId.get(m.group(2));
        if (who == null) {
            error(ex, 404, "404", "unknown user " + m.group(2));
            return;
        }
        String method = ex.getRequestMethod();
        switch (api) {
        case "people":
            if (m.group(3).equals("@self")) {
                json(ex, 200, who.user);
            } else {
                List<JSONObject> friends = new ArrayList<>();
                for (Account a : byPfId.values()) {
                    if (a != who && matches(a.user, q)) {
                        friends.add(a.user);
                    }
                }
                friends.sort((x, y) -> ("descending".equals(q.get("sortOrder")) ? -1 : 1)
                    * x.optString(q.getOrDefault("sortBy", "id")).compareTo(y.optString(q.getOrDefault("sortBy", "id"))));
                json(ex, 200, page(friends, q));
            }
            return;
        case "appdata":
            if ("POST".equals(method)) {
                for (java.util.Iterator<String> keys = json.keys(); keys.hasNext();) {
                    String key = keys.next();
                    who.appData.put(key, json.get(key));
                }
                json(ex, 201, new JSONObject().put("result", "success"));
            } else {
                JSONObject out = new JSONObject();
                for (String key : String.valueOf(q.get("fields")).split(",")) {
                    if ("DELETE".equals(method)) {
                        who.appData.remove(key);
                    } else if (who.appData.has(key)) {
                        out.put(key, who.appData.get(key));
                    }
                }
                json(ex, "DELETE".equals(method) ? 201 : 200, "DELETE".equals(method) ? new JSONObject().put("result", "success") : out);
            }
            return;
        case "avatar":
            send(ex, 200, "image/png", avatar(who.user.getString("id"), q.get("type")));
            return;
        case "avatarinfo":
        case "ignorelist":
            List<JSONObject> entries = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                entries.add("avatarinfo".equals(api)
                    ? new JSONObject().put("itemId", who.user.getString("id") + "-item" + i).put("category", String.valueOf(i))
                    : new JSONObject().put("id", "ignored" + i));
            }
            json(ex, 200, page(entries, q));
            return;
        case "regist":
            if (json.has("nickname")) {
                who.user.put("nickname", json.get("nickname"));
            }
            if (json.has("sex")) {
                who.user.put("sex", json.get("sex"));
            }
            json(ex, 201, new JSONObject().put("result", "success"));
            return;
        case "usergrade":
            who.user.put("grade", json.get("grade"));
            json(ex, 201, new JSONObject().put("result", "success"));
            return;
        case "storepushtoken":
            who.user.put("pushToken", json.opt("pushToken"));
            json(ex, 201, new JSONObject().put("result", "success"));
            return;
        case "presentboxcnt":
            json(ex, 200, new JSONObject().put("cnt", who.appData.length()));
            return;
        case "moderation":
            String text = json.optString("text");
            json(ex, 200, new JSONObject().put("result", text.contains("NG") ? "failed" : "success").put("text", text));
            return;
        case "serialcode":
            String serial = json.optString("serial");
            if (!serial.matches("[A-Z0-9]{4,}") || who.appData.has("serial:" + serial)) {
                error(ex, 400, "101", "serial code is invalid or used.");
            } else {
                String campaign = json.optString("campaign");
                who.appData.put("serial:" + serial, campaign);
                send(ex, 201, "text/plain", ("Serial code " + serial + (campaign.isEmpty() ? "" : " for " + campaign)
                    + " has been used.").getBytes(StandardCharsets.UTF_8));
            }
            return;
        case "invitecheck":
            String code = json.optString("code");
            Account inviter = byPfId.get(code);
            if (inviter == null || inviter == who) {
                error(ex, 400, "102", "invite code is invalid.");
            } else {
                json(ex, 201, new JSONObject().put("result", "success").put("inviterId", code));
            }
            return;
        case "contribution":
            json(ex, 201, new JSONObject().put("result", "success").put("kind", json.opt("kind"))
                .put("type", json.opt("type")).put("contributionId", "c" + ids.incrementAndGet()));
            return;
        case "checkreceipt":
            JSONObject receipt = json.optJSONObject("receiptData");
            boolean ok = receipt != null && Billing.isIssued(receipt.optString("token"), receipt.optString("productId"));
            json(ex, 201, new JSONObject().put("check_result", ok ? "OK" : "NG"));
            return;
        default:
            error(ex, 404, "404", "not found: " + path);
        }
    }

    private static boolean matches(JSONObject user, Map<String, String> q) {
        String by = q.get("filterBy");
        if (by == null) {
            return true;
        }
        String value = user.optString(by);
        if ("hasApp".equals(by)) {
            value = "true";
        }
        return java.util.Arrays.asList(String.valueOf(q.get("filterValue")).split(",")).contains(value);
    }

    private static JSONObject page(List<JSONObject> all, Map<String, String> q) throws Exception {
        int start = Integer.parseInt(q.getOrDefault("startIndex", "0"));
        int count = Integer.parseInt(q.getOrDefault("count", String.valueOf(all.size())));
        JSONArray entry = new JSONArray();
        for (int i = start; i < Math.min(all.size(), start + count); i++) {
            // 取得項目が指定されたときはその項目だけを返す
            entry.put(q.containsKey("fields") ? new JSONObject(all.get(i), q.get("fields").split(",")) : all.get(i));
        }
        return new JSONObject().put("entry", entry).put("startIndex", start)
            .put("totalResults", all.size()).put("itemsPerPage", entry.length());
    }

    /** A 1x1 PNG whose colour comes from the user id and image type. */
    private static byte[] avatar(String pfId, String type) throws Exception {
        int rgb = (pfId + type).hashCode() & 0xffffff;
        byte[] raw = {0, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
        java.util.zip.Deflater d = new java.util.zip.Deflater();
        d.setInput(raw);
        d.finish();
        byte[] buf = new byte[64];
        int n = d.deflate(buf);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[] {0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", java.util.Arrays.copyOf(buf, n));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void error(HttpExchange ex, int status, String code, String detail) throws Exception {
        json(ex, status, new JSONObject().put("error", new JSONObject().put("code", code).put("detail", detail)));
    }

    private static void json(HttpExchange ex, int status, JSONObject body) throws Exception {
        send(ex, status, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
