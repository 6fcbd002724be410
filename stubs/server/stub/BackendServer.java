/*
 * Stand-in for the app's backend, which cannot be had: a small HTTP server on this machine that
 * answers the calls the app makes, from the request it gets. Each POST must carry a valid Sign
 * (see cn.melvilix.xyou.net.RequestSigner), else it answers code 40.
 *   POST /app/loading       the app config: main page, device token derived from the device,
 *                           welcome pictures, and an update when an APK is offered
 *   POST /app/statistics    records the statistic (kept in statistics)
 *   POST /app/GetUserToken  a user token derived from OauthType and OpenId
 *   GET  /page/index.html, /img/welcome.png, /download/app.apk (with Range)
 * It also stands in for the sign-in services, which the app's "signInBase" setting points here:
 *   GET  /sns/oauth2/access_token, /sns/userinfo   WeChat: token for a code, then the user
 *   GET  /oauth2.0/me                              QQ: the union id of a token (JSONP)
 *   GET  /2/users/show.json                        Weibo: the user of a token and uid
 * Start: java -cp target/test-classes stub.BackendServer [port] [apk versionName updateType]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class BackendServer {

    private static final String WX_SECRET = "wx-secret";
    private static final List<String> KEYS = Arrays.asList("YOUR_ENCRYPTION_KEY", "YOUR_ENCRYPT_KEY", "YOUR_SIGN_KEY");
    public final List<Map<String, String>> statistics = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private Path apk;
    private String apkVersion;
    private int updateType;

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        if (args.length > 3) s.offerUpdate(Paths.get(args[1]), args[2], Integer.parseInt(args[3]));
        System.out.println("backend stand-in at " + s.base());
    }

    public String base() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Offers this APK as version versionName; updateType 0 forced, 1 optional. */
    public void offerUpdate(Path apkFile, String versionName, int type) {
        apk = apkFile;
        apkVersion = versionName;
        updateType = type;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                String signIn = signIn(path, parseForm(String.valueOf(ex.getRequestURI().getRawQuery())));
                if (signIn != null) send(ex, 200, "application/json", signIn.getBytes(StandardCharsets.UTF_8));
                else if (path.equals("/download/app.apk") && apk != null) sendFile(ex, Files.readAllBytes(apk));
                else if (path.equals("/img/welcome.png")) send(ex, 200, "image/png", picture());
                else if (path.equals("/page/index.html")) send(ex, 200, "text/html", page().getBytes(StandardCharsets.UTF_8));
                else send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String reply;
            if (!signed(form)) reply = "{\"code\":40,\"msg\":\"bad sign\"}";
            else if (path.equals("/app/loading")) reply = ok(loading(form));
            else if (path.equals("/app/statistics")) {
                statistics.add(form);
                reply = ok("{}");
            } else if (path.equals("/app/GetUserToken")) {
                String openId = form.getOrDefault("OpenId", "");
                reply = openId.isEmpty() || "null".equals(openId) ? "{\"code\":1,\"msg\":\"no OpenId\"}"
                        : ok("{\"userToken\":\"ut-" + md5(form.get("OauthType") + openId).substring(0, 16) + "\"}");
            } else reply = "{\"code\":404,\"msg\":\"unknown call\"}";
            send(ex, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String loading(Map<String, String> form) throws IOException {
        String deviceToken = "dt-" + md5(form.get("AndroidId") + form.get("Mac") + form.get("MobileModel")).substring(0, 16);
        long now = System.currentTimeMillis() / 1000;
        String update = "null";
        if (apk != null && !apkVersion.equals(form.get("AppVersionName"))) {
            update = "{\"versionName\":\"" + apkVersion + "\",\"apkSize\":\"" + String.format("%.2f", Files.size(apk) / 1048576.0)
                    + "\",\"apkUrl\":\"" + base() + "/download/app.apk\",\"updateContent\":\"新版本\",\"updateType\":" + updateType + "}";
        }
        return "{\"mainUrl\":\"" + base() + "/page/index.html\",\"exitUrlList\":[\"" + base() + "/page/index.html\"],"
                + "\"wxSecret\":\"" + WX_SECRET + "\",\"deviceToken\":\"" + deviceToken + "\",\"updateData\":" + update + ","
                + "\"welcomePicData\":[{\"id\":1,\"begintime\":" + (now - 3600) + ",\"endtime\":" + (now + 86400)
                + ",\"picArray\":[\"" + base() + "/img/welcome.png\"],\"stay\":2}]}";
    }

    /** The sign-in services' answers, worked out from the request; null for any other path. */
    private String signIn(String path, Map<String, String> q) {
        String token = q.getOrDefault("access_token", "");
        switch (path) {
            case "/sns/oauth2/access_token": {
                String code = q.getOrDefault("code", "");
                // Unlike WeChat's service, which checks the appid and secret as a pair and takes
                // each code only once, this accepts any non-empty code with the fixed WX_SECRET,
                // whatever the appid, and a code may be reused; its answer also lacks WeChat's
                // refresh_token and scope.
                if (code.isEmpty() || !WX_SECRET.equals(q.get("secret"))) return "{\"errcode\":40029,\"errmsg\":\"invalid code\"}";
                String openId = "wxo-" + md5(q.get("appid") + code).substring(0, 12);
                return "{\"access_token\":\"" + wxToken(openId) + "\",\"expires_in\":7200,\"openid\":\"" + openId
                        + "\",\"unionid\":\"" + unionId(openId) + "\"}";
            }
            case "/sns/userinfo": {
                String openId = q.getOrDefault("openid", "");
                // This checks only that the token is the one derived from the given openid, so any
                // openid with its derived token passes, and the reply lacks WeChat's province,
                // city, country and privilege fields.
                if (!token.equals(wxToken(openId))) return "{\"errcode\":40001,\"errmsg\":\"invalid access_token\"}";
                return "{\"openid\":\"" + openId + "\",\"nickname\":\"wx-" + openId + "\",\"sex\":" + (md5(openId).charAt(0) % 2 + 1)
                        + ",\"headimgurl\":\"" + base() + "/img/welcome.png\",\"unionid\":\"" + unionId(openId) + "\"}";
            }
            case "/oauth2.0/me":
                // QQ's /oauth2.0/me also returns the client_id and gives a unionid only when asked
                // for it. Here any non-empty token gets an openid and unionid derived from the
                // token alone, with no client_id.
                return token.isEmpty() ? "callback( {\"error\":100016,\"error_description\":\"access token check failed\"} );"
                        : "callback( {\"openid\":\"qqo-" + md5(token).substring(0, 12) + "\",\"unionid\":\"" + unionId(token) + "\"} );";
            case "/2/users/show.json": {
                String uid = q.getOrDefault("uid", "");
                // Weibo checks the token against the uid. Here any non-empty token and uid pass,
                // the uid comes back as idstr, and only a few of Weibo's user fields are returned.
                if (token.isEmpty() || uid.isEmpty()) return "{\"error_code\":21332,\"error\":\"invalid_access_token\"}";
                return "{\"idstr\":\"" + uid + "\",\"screen_name\":\"wb-" + uid + "\",\"gender\":\"" + (md5(uid).charAt(0) % 2 == 0 ? "m" : "f")
                        + "\",\"profile_image_url\":\"" + base() + "/img/welcome.png\"}";
            }
            default:
                return null;
        }
    }

    private static String wxToken(String openId) {
        return "wxt-" + md5("wx" + openId).substring(0, 16);
    }

    private static String unionId(String id) {
        return "u-" + md5("union" + id).substring(0, 12);
    }

    private static String ok(String data) {
        return "{\"code\":0,\"msg\":\"\",\"data\":" + data + "}";
    }

    private static boolean signed(Map<String, String> form) {
        String sign = form.get("Sign");
        for (String key : KEYS) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : new TreeMap<>(form).entrySet()) {
                if (!e.getKey().equals("Sign")) sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
            if (md5(sb.append("key=").append(key).toString()).toUpperCase().equals(sign)) return true;
        }
        return false;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new TreeMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    /** Whole file, or from the start of a "bytes=N-" range with 206. */
    private static void sendFile(HttpExchange ex, byte[] data) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (from > data.length) from = data.length;
        send(ex, from > 0 ? 206 : 200, "application/vnd.android.package-archive", Arrays.copyOfRange(data, from, data.length));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] picture() throws IOException {
        BufferedImage img = new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 160; y++) for (int x = 0; x < 90; x++) img.setRGB(x, y, 0x7B3FC4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String page() {
        return "<html><body><h3>xyou</h3><button onclick=\"JsXyou.showToast('hello',0)\">toast</button>"
                + "<script>if(window.JsXyou){JsXyou.isXYOU();}</script></body></html>";
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
