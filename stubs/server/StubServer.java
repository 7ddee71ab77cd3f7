/*
 * Stand-in for the app's backend: the "follow-video" API that RequestConstants names (reached at the
 * host given by system property shortvideo.api.host, e.g. http://127.0.0.1:18080) and the file host
 * that its lists point at. JDK only (com.sun.net.httpserver), binds 127.0.0.1.
 *
 * Requests are POST form posts (update-user-info: multipart with a file part "avatar"); every answer
 * is JSON {"code":200,"msg":...}, lists under "list". Lists, member plans and app-update come from the
 * JSON files in the data dir (system property stubserver.data, default stubs/server/data relative to the
 * working dir); values starting with "/files/" are answered as URLs on this server's own address (from
 * the request's Host header) and served from data/files/. Users, tokens, SMS codes, orders, recharge
 * records, feedback and avatars live in memory only.
 *
 * Test-only paths (the app never calls them; a real backend learns these from the SMS gateway and the
 * payment provider):
 *   /admin/sms-code?phone=...     answers {"code":200,"captcha":...}, the code last sent to that phone.
 *   /admin/mark-paid?order_id=... marks an order paid: the user becomes VIP (vipLevel = the order's
 *                                 level, due now + 12/3/1 months for level 1/2/3) and gets a recharge
 *                                 record. Nothing else ever marks an order paid.
 *   /admin/publish?version_code=...&version_name=...&url=...&desc=... publishes an app release:
 *                                 app-update answers it from then on (instead of data/app_update.json).
 *   /admin/wechat-code?nickname=...[&headimgurl=...] plays the WeChat app's part of a user
 *                                 authorising: answers {"code":200,"auth_code":...}, a code for that
 *                                 WeChat user (one openid/unionid per nickname), good for one exchange.
 *
 * WeChat's OAuth API as a client meets it (the app's shortvideo.wechat.host points here), WeChat's
 * JSON answers, refusals as {"errcode":...,"errmsg":...}:
 *   /sns/oauth2/access_token?appid=...&secret=...&code=...&grant_type=authorization_code takes a code
 *                                 that /admin/wechat-code issued, once, and answers an access_token
 *                                 with the openid and unionid.
 *   /sns/userinfo?access_token=...&openid=... answers that WeChat user: openid, unionid, nickname,
 *                                 headimgurl.
 *
 * In tests: StubServer s = StubServer.start(0); ... s.port() ... s.stop();
 * From the command line: java server.StubServer [port] (default 18080).
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static final String TAG = "StubServer";
    private static final String API = "/follow-video/";
    /** The app's list size: group lists carry this many items, the item lists then page from 2. */
    private static final int FIRST_PAGE = 20;
    /** Templates per group on the home screen (main-video-list). */
    private static final int HOME_ITEMS = 6;
    private static final String[] DATA_FILES = {"banner", "templates", "music", "sound", "sticker", "mv",
            "canvas", "members", "app_update"};
    /** Endpoints that need a logged-in user (a known `token`). */
    private static final List<String> USER_PATHS = Arrays.asList("get-user-info", "update-user-info", "bind-phone",
            "wechat-bind", "buy-member", "check-order", "recharge-record");

    private final HttpServer http;
    private final File dataDir;
    private final File filesDir;
    private final File avatarDir;
    private final Map<String, String> data = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private final Map<String, WeChatUser> weChatUsers = new HashMap<>();
    private final Map<String, WeChatUser> weChatCodes = new HashMap<>();
    private final Map<String, WeChatUser> weChatTokens = new HashMap<>();

    private static class User {
        String id, user_name = "", avatar = "", phone = "", openid = "", unionid = "";
        int vipLevel;
        long vipDue;
        final List<JSONObject> records = new ArrayList<>();
    }

    private static class WeChatUser {
        String openid, unionid, nickname, headimgurl;
    }

    private static class Order {
        String id, title, money;
        User user;
        int level, payType;
        boolean paid;
    }

    /** One request: form fields (query string included), uploaded files and this server's base URL. */
    private static class Req {
        final Map<String, String> params = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        String base;

        String get(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        int getInt(String key, int def) {
            try {
                return Integer.parseInt(get(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    private StubServer(int port) throws IOException {
        dataDir = findDataDir();
        filesDir = new File(dataDir, "files");
        for (String name : DATA_FILES) {
            data.put(name, new String(Files.readAllBytes(new File(dataDir, name + ".json").toPath()), StandardCharsets.UTF_8));
        }
        avatarDir = Files.createTempDirectory("stubserver-avatars").toFile();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        File[] left = avatarDir.listFiles();
        if (left != null) {
            for (File f : left) {
                f.delete();
            }
        }
        avatarDir.delete();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        StubServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(TAG + ": listening on http://127.0.0.1:" + server.port() + " (data " + server.dataDir.getAbsolutePath() + ")");
    }

    private static File findDataDir() {
        String prop = System.getProperty("stubserver.data");
        if (prop != null && !prop.isEmpty()) {
            return new File(prop);
        }
        for (String candidate : new String[]{"stubs/server/data", "server/data", "data"}) {
            if (new File(candidate, "banner.json").isFile()) {
                return new File(candidate);
            }
        }
        return new File("stubs/server/data");
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, filesDir, path.substring("/files/".length()));
                return;
            }
            if (path.startsWith("/avatars/")) {
                serveFile(ex, avatarDir, path.substring("/avatars/".length()));
                return;
            }
            Req r = readRequest(ex);
            JSONObject out = route(path, r);
            if (out == null) {
                send(ex, 404, fail(404, "no such path: " + path));
            } else {
                send(ex, 200, out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, fail(500, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void serveFile(HttpExchange ex, File dir, String name) throws IOException {
        File f = new File(dir, URLDecoder.decode(name, "UTF-8"));
        boolean inside = f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        if (!inside || !f.isFile()) {
            send(ex, 404, fail(404, "no such file"));
            return;
        }
        String lower = f.getName().toLowerCase();
        String type = lower.endsWith(".png") ? "image/png" : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : lower.endsWith(".mp3") ? "audio/mpeg" : lower.endsWith(".mp4") ? "video/mp4"
                : lower.endsWith(".zip") ? "application/zip" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream os = ex.getResponseBody()) {
            Files.copy(f.toPath(), os);
        }
    }

    private Req readRequest(HttpExchange ex) throws IOException {
        Req r = new Req();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host != null && !host.isEmpty() ? host : "127.0.0.1:" + port());
        parseForm(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))").matcher(type);
            if (m.find()) {
                parseMultipart(body, m.group(1) != null ? m.group(1) : m.group(2), r);
            }
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEndMark = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, headEndMark, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2)); // minus CRLF
            String name = headerAttr(head, "name");
            String fileName = headerAttr(head, "filename");
            if (name != null) {
                if (fileName != null) {
                    r.files.put(name, content);
                    r.fileNames.put(name, fileName);
                } else {
                    r.params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerAttr(String head, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- JSON helpers

    private static JSONObject ok() {
        JSONObject o = new JSONObject(true);
        o.put("code", 200);
        o.put("msg", "ok");
        return o;
    }

    private static JSONObject fail(int code, String msg) {
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        o.put("msg", msg);
        return o;
    }

    private static JSONObject list(Object items) {
        JSONObject o = ok();
        o.put("list", items);
        return o;
    }

    /** A fresh copy of a data file, with "/files/..." values turned into URLs on this server. */
    private Object data(String name, String base) {
        return withBase(JSON.parse(data.get(name), Feature.OrderedField), base);
    }

    private static Object withBase(Object v, String base) {
        if (v instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
                e.setValue(withBase(e.getValue(), base));
            }
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.size(); i++) {
                a.set(i, withBase(a.get(i), base));
            }
        } else if (v instanceof String && ((String) v).startsWith("/files/")) {
            return base + v;
        }
        return v;
    }

    /** Page `page` (1-based) of `size` items; the whole list when the request sends neither. */
    private static JSONArray page(JSONArray all, Req r) {
        if (!r.params.containsKey("page") && !r.params.containsKey("size")) {
            return all;
        }
        int page = Math.max(1, r.getInt("page", 1));
        int size = r.getInt("size", FIRST_PAGE);
        if (size < 1) {
            size = FIRST_PAGE;
        }
        long from = (long) (page - 1) * size;
        JSONArray out = new JSONArray();
        for (long i = from; i < all.size() && i < from + size; i++) {
            out.add(all.get((int) i));
        }
        return out;
    }

    /** The items of the group whose group_id the request names ([] for an unknown group). */
    private JSONArray groupItems(String file, Req r) {
        for (Object g : (JSONArray) data(file, r.base)) {
            JSONObject group = (JSONObject) g;
            if (String.valueOf(group.get("group_id")).equals(r.get("group_id"))) {
                return page(group.getJSONArray("items"), r);
            }
        }
        return new JSONArray();
    }

    /** The groups of a data file, each with at most `max` items. */
    private JSONArray groups(String file, Req r, int max) {
        JSONArray groups = (JSONArray) data(file, r.base);
        for (Object g : groups) {
            JSONArray items = ((JSONObject) g).getJSONArray("items");
            while (items.size() > max) {
                items.remove(items.size() - 1);
            }
        }
        return groups;
    }

    // ---------------------------------------------------------------- endpoints

    private JSONObject route(String path, Req r) throws IOException {
        if (path.startsWith("/admin/")) {
            return admin(path.substring("/admin/".length()), r);
        }
        if (path.startsWith("/sns/")) {
            return weChat(path.substring("/sns/".length()), r);
        }
        if (!path.startsWith(API)) {
            return null;
        }
        switch (path.substring(API.length())) {
            case "get-banner-list":
                return list(data("banner", r.base));
            case "main-video-list":
                return list(groups("templates", r, HOME_ITEMS));
            case "get-template-group":
                return list(groups("templates", r, 0));
            case "get-video-list":
                return list(groupItems("templates", r));
            case "music-group-list":
                return list(groups("music", r, FIRST_PAGE));
            case "music-list":
                return list(groupItems("music", r));
            case "sound-group-list":
                return list(groups("sound", r, FIRST_PAGE));
            case "sound-list":
                return list(groupItems("sound", r));
            case "sticker-group-list":
                return list(groups("sticker", r, FIRST_PAGE));
            case "sticker-list":
                return list(groupItems("sticker", r));
            case "mv-group-list":
                return list(groups("mv", r, FIRST_PAGE));
            case "mv-list":
                return list(groupItems("mv", r));
            case "canvas-list":
                return list(page((JSONArray) data("canvas", r.base), r));
            case "member-info-list":
                return list(data("members", r.base));
            case "app-update": {
                JSONObject o = ok();
                o.putAll((JSONObject) data("app_update", r.base));
                return o;
            }
            case "send-sms":
                return sendSms(r);
            case "login":
                return login(r);
            case "feedback":
                return feedback(r);
            default:
                break;
        }
        if (!USER_PATHS.contains(path.substring(API.length()))) {
            return null;
        }
        User user = tokens.get(r.get("token"));
        if (user == null) {
            return fail(401, "登录已失效，请重新登录");
        }
        switch (path.substring(API.length())) {
            case "get-user-info": {
                JSONObject o = ok();
                o.put("user_info", userInfo(user));
                return o;
            }
            case "update-user-info":
                return updateUserInfo(user, r);
            case "bind-phone":
                return bindPhone(user, r);
            case "wechat-bind":
                return bindWeChat(user, r);
            case "buy-member":
                return buyMember(user, r);
            case "check-order": {
                Order order = orders.get(r.get("order_id"));
                if (order == null || order.user != user) {
                    return fail(404, "订单不存在");
                }
                JSONObject o = ok();
                o.put("status", order.paid ? 1 : 0);
                return o;
            }
            default: { // recharge-record
                JSONArray records = new JSONArray();
                for (int i = user.records.size() - 1; i >= 0; i--) {
                    records.add(user.records.get(i)); // newest first
                }
                return list(page(records, r));
            }
        }
    }

    private JSONObject sendSms(Req r) {
        String phone = r.get("phone");
        if (!phone.matches("1\\d{10}")) {
            return fail(400, "请输入正确的手机号");
        }
        // No text message is sent; the code is only printed here and kept for /admin/sms-code.
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        System.out.println(TAG + ": SMS code for " + phone + " is " + code);
        return ok();
    }

    /** Checks and uses up the code last sent to the phone; null when it matches, else the error. */
    private JSONObject checkCaptcha(String phone, String captcha) {
        if (phone.isEmpty() || captcha.isEmpty()) {
            return fail(400, "请输入手机号和验证码");
        }
        if (!captcha.equals(smsCodes.get(phone))) {
            return fail(400, "验证码错误");
        }
        smsCodes.remove(phone);
        return null;
    }

    private JSONObject login(Req r) {
        User user;
        if (r.getInt("type", 0) == 1) {
            String phone = r.get("phone");
            JSONObject error = checkCaptcha(phone, r.get("captcha"));
            if (error != null) {
                return error;
            }
            user = findUser(phone, null);
            if (user == null) {
                user = newUser();
                user.phone = phone;
                user.user_name = "用户" + phone.substring(phone.length() - 4);
            }
        } else {
            String openid = r.get("openid");
            if (openid.isEmpty()) {
                return fail(400, "授权信息缺失");
            }
            user = findUser(null, openid);
            if (user == null) {
                user = newUser();
                user.openid = openid;
                user.unionid = r.get("unionid");
                user.user_name = r.get("user_name");
                user.avatar = r.get("avatar");
            }
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        JSONObject o = ok();
        o.put("token", token);
        return o;
    }

    private User findUser(String phone, String openid) {
        for (User u : users) {
            if ((phone != null && phone.equals(u.phone)) || (openid != null && openid.equals(u.openid))) {
                return u;
            }
        }
        return null;
    }

    private User newUser() {
        User u = new User();
        u.id = String.valueOf(10000 + users.size());
        users.add(u);
        return u;
    }

    private static JSONObject userInfo(User u) {
        boolean vip = u.vipDue > System.currentTimeMillis();
        JSONObject o = new JSONObject(true);
        o.put("user_name", u.user_name);
        o.put("avatar", u.avatar);
        o.put("phone", u.phone);
        o.put("openid", u.openid);
        o.put("isVip", vip);
        o.put("vipLevel", vip ? u.vipLevel : 0);
        o.put("vipDueTime", vip ? new SimpleDateFormat("yyyy-MM-dd").format(new Date(u.vipDue)) : "");
        return o;
    }

    private JSONObject updateUserInfo(User user, Req r) throws IOException {
        if (r.params.containsKey("user_name")) {
            if (r.get("user_name").isEmpty()) {
                return fail(400, "昵称不能为空");
            }
            user.user_name = r.get("user_name");
        }
        byte[] avatar = r.files.get("avatar");
        if (avatar != null) {
            if (avatar.length == 0) {
                return fail(400, "头像文件为空");
            }
            Matcher m = Pattern.compile("(?i)\\.(png|jpe?g|webp|gif)$").matcher(r.fileNames.get("avatar"));
            String name = user.id + "_" + System.currentTimeMillis() + (m.find() ? m.group().toLowerCase() : ".jpg");
            Files.write(new File(avatarDir, name).toPath(), avatar);
            user.avatar = r.base + "/avatars/" + name;
        }
        JSONObject o = ok();
        o.put("avatar", user.avatar);
        return o;
    }

    private JSONObject bindPhone(User user, Req r) {
        String phone = r.get("phone");
        JSONObject error = checkCaptcha(phone, r.get("captcha"));
        if (error != null) {
            return error;
        }
        User other = findUser(phone, null);
        if (other != null && other != user) {
            return fail(400, "该手机号已绑定其他账号");
        }
        user.phone = phone;
        return ok();
    }

    private JSONObject bindWeChat(User user, Req r) {
        String openid = r.get("openid");
        if (openid.isEmpty()) {
            return fail(400, "授权信息缺失");
        }
        User other = findUser(null, openid);
        if (other != null && other != user) {
            return fail(400, "该微信已绑定其他账号");
        }
        user.openid = openid;
        user.unionid = r.get("unionid");
        return ok();
    }

    private JSONObject buyMember(User user, Req r) {
        int level = r.getInt("vip_level", 0);
        int payType = r.getInt("pay_type", 0);
        JSONObject plan = null;
        for (Object m : (JSONArray) data("members", r.base)) {
            if (((JSONObject) m).getIntValue("level") == level) {
                plan = (JSONObject) m;
            }
        }
        if (plan == null) {
            return fail(400, "会员类型错误");
        }
        if (payType != 1 && payType != 2) {
            return fail(400, "支付方式错误");
        }
        Order order = new Order();
        order.id = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", random.nextInt(1000000));
        order.user = user;
        order.level = level;
        order.payType = payType;
        order.title = plan.getString("name");
        order.money = plan.getString("current_price");
        orders.put(order.id, order);

        JSONObject o = ok();
        o.put("order_id", order.id);
        String nonce = UUID.randomUUID().toString().replace("-", "");
        if (payType == 1) {
            // These fields do not make a usable WeChat Pay request: the app SDK also needs appid
            // and a package value, and this sign is an MD5 of the JSON text, not WeChat Pay's
            // merchant-keyed signature over the sorted fields.
            JSONObject wx = new JSONObject(true);
            wx.put("partnerid", "stub-partner");
            wx.put("prepayid", "wx" + order.id);
            wx.put("noncestr", nonce);
            wx.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            wx.put("sign", md5(wx.toJSONString()));
            o.put("wxpay", wx);
        } else {
            // This is not a valid Alipay order string: Alipay expects the order fields inside
            // biz_content, plus charset, sign_type, timestamp and version, all signed with the
            // merchant's RSA key rather than an MD5 of the string.
            String orderString = "app_id=stub&method=alipay.trade.app.pay&out_trade_no=" + order.id
                    + "&total_amount=" + order.money + "&subject=" + URLEncoder.encode(order.title, StandardCharsets.UTF_8)
                    + "&nonce=" + nonce;
            o.put("alipay", orderString + "&sign=" + md5(orderString));
        }
        return o;
    }

    private JSONObject feedback(Req r) {
        if (r.get("content").isEmpty()) {
            return fail(400, "请输入反馈内容");
        }
        User user = tokens.get(r.get("token"));
        JSONObject item = new JSONObject(true);
        item.put("user_id", user == null ? "" : user.id);
        item.put("content", r.get("content"));
        item.put("contact", r.get("contact"));
        item.put("time", System.currentTimeMillis());
        feedback.add(item);
        return ok();
    }

    private static JSONObject weChatError(int errcode, String errmsg) {
        JSONObject o = new JSONObject(true);
        o.put("errcode", errcode);
        o.put("errmsg", errmsg);
        return o;
    }

    /** WeChat's OAuth paths, see the top comment. */
    private JSONObject weChat(String what, Req r) {
        if ("oauth2/access_token".equals(what)) {
            // WeChat rejects an unknown appid or a wrong secret, but here any non-empty pair
            // passes, and all three faults share errcode 40013, while WeChat gives a bad secret
            // and a bad grant_type codes of their own.
            if (r.get("appid").isEmpty() || r.get("secret").isEmpty() || !"authorization_code".equals(r.get("grant_type"))) {
                return weChatError(40013, "invalid appid, secret or grant_type");
            }
            // As with WeChat, one exchange uses up a code, but here a code never expires, while
            // WeChat's codes lapse after about five minutes.
            WeChatUser user = weChatCodes.remove(r.get("code"));
            if (user == null) {
                // A code that was already used also gets 40029 here; WeChat answers a reused code
                // with 40163.
                return weChatError(40029, "invalid code");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            // Access tokens here never expire, whatever expires_in says, and the answer carries no
            // refresh_token, which WeChat's does.
            weChatTokens.put(token, user);
            JSONObject o = new JSONObject(true);
            o.put("access_token", token);
            o.put("expires_in", 7200);
            o.put("openid", user.openid);
            o.put("scope", "snsapi_userinfo");
            // unionid is always present here; WeChat sends it only when the app is bound to an
            // Open Platform account.
            o.put("unionid", user.unionid);
            return o;
        }
        if ("userinfo".equals(what)) {
            WeChatUser user = weChatTokens.get(r.get("access_token"));
            if (user == null) {
                return weChatError(40001, "invalid access_token");
            }
            if (!user.openid.equals(r.get("openid"))) {
                return weChatError(40003, "invalid openid");
            }
            // Only these four fields are returned; WeChat's userinfo also carries sex, province,
            // city, country and privilege.
            JSONObject o = new JSONObject(true);
            o.put("openid", user.openid);
            o.put("nickname", user.nickname);
            o.put("headimgurl", user.headimgurl);
            o.put("unionid", user.unionid);
            return o;
        }
        // Other WeChat paths, such as oauth2/refresh_token or auth, get this server's 404 here.
        return null;
    }

    /** Test-only paths, see the top comment. */
    private JSONObject admin(String what, Req r) {
        if ("sms-code".equals(what)) {
            String code = smsCodes.get(r.get("phone"));
            if (code == null) {
                return fail(404, "no code sent to this phone");
            }
            JSONObject o = ok();
            o.put("captcha", code);
            return o;
        }
        if ("wechat-code".equals(what)) {
            String nickname = r.get("nickname");
            if (nickname.isEmpty()) {
                return fail(400, "nickname missing");
            }
            WeChatUser user = weChatUsers.get(nickname);
            if (user == null) {
                user = new WeChatUser();
                user.openid = "o" + UUID.randomUUID().toString().replace("-", "");
                user.unionid = "u" + UUID.randomUUID().toString().replace("-", "");
                user.nickname = nickname;
                weChatUsers.put(nickname, user);
            }
            user.headimgurl = r.get("headimgurl");
            String code = UUID.randomUUID().toString().replace("-", "");
            weChatCodes.put(code, user);
            JSONObject o = ok();
            o.put("auth_code", code);
            return o;
        }
        if ("publish".equals(what)) {
            JSONObject release = new JSONObject(true);
            release.put("version_code", Integer.parseInt(r.get("version_code")));
            release.put("version_name", r.get("version_name"));
            release.put("url", r.get("url"));
            release.put("desc", r.get("desc"));
            data.put("app_update", release.toJSONString());
            return ok();
        }
        if ("mark-paid".equals(what)) {
            Order order = orders.get(r.get("order_id"));
            if (order == null) {
                return fail(404, "订单不存在");
            }
            if (!order.paid) {
                order.paid = true;
                Calendar due = Calendar.getInstance();
                due.add(Calendar.MONTH, order.level == 1 ? 12 : order.level == 2 ? 3 : 1);
                order.user.vipLevel = order.level;
                order.user.vipDue = due.getTimeInMillis();
                JSONObject record = new JSONObject(true);
                record.put("title", order.title);
                record.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                record.put("money", order.money);
                record.put("payType", order.payType);
                order.user.records.add(record);
            }
            return ok();
        }
        return null;
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
