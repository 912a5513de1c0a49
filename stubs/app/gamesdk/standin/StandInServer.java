package app.gamesdk.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.interfaces.*;
import java.security.spec.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.*;

import javax.crypto.Cipher;

import org.json.*;

/**
 * A stand-in for the SDK's account, pay and report server, for runs and tests on this machine. Point
 * SdkConfig.passportUrl and SdkConfig.wwwHost at http://127.0.0.1:PORT and SdkConfig.payUrl at
 * http://127.0.0.1:PORT/sdkv2/pay. All state (accounts, tokens, SMS codes, orders, notices, reports) is kept in
 * memory by this class until reset() or the JVM ends; stop() only closes the socket.
 * <h2>Wire format</h2>
 * GET with a query, or POST with an application/x-www-form-urlencoded body (query and body are merged; sv and gv,
 * which the SDK always adds, are ignored). Most POSTs carry appID, timestamp and data, where data is the client's
 * RSA ciphertext: UTF-8 JSON encrypted with the public key (Vsg_appKey), RSA/ECB/PKCS1Padding, 117-byte chunks
 * giving 128-byte blocks, concatenated, Base64. The server decrypts it with the private key (PKCS8 DER, Base64)
 * read from stubs/standin-private-key.txt in the working directory; system property standin.key overrides the
 * path. A request without data is read from its plain form fields instead. ENC(x) below is the other direction:
 * JSON x encrypted with the PRIVATE key the same way (117 in, 128 out, Base64 without line breaks), which the SDK
 * opens with RsaCipher.rsaDecrypt. JSON answers are {"result": int, "msg": text[, "data": ...]}. result 0 is
 * success; errors carry a Chinese msg and result 1 bad request or undecryptable data, 2 already exists, 3 wrong
 * name or password, 4 unknown or stale token, 5 wrong or expired SMS code or reset hash, 6 not found, 7 invalid
 * input. Passwords arrive as lower-case MD5 hex (SignUtil.encode) and are stored and compared as MD5. Tokens are
 * random, one per account: every successful login (password, SMS code, token, register, one-key) issues a new
 * token and the previous one stops working; a password reset revokes it too.
 * <h2>Accounts: POST, data = encrypted JSON; success answers data = ENC{username, token, ...}</h2>
 * The ENC JSON adds password only for a new one-key account, identity = the real-name mode (setRealNameMode: 1
 * optional, 2 required) while the account has no real name, and bind = 1 when setAskBind(true) and the account has
 * no phone.
 * <ul>
 * <li>/sdkv2/member/reg: {username, pwd} registers a name (6-20 letters, digits or _, not a phone number, not
 * taken), or {username: phone, vcode (a RegCode), npwd} registers a phone.</li>
 * <li>/sdkv2/member/login: {username (name, or a phone bound to accounts), pwd}; wrong: 3 "用户名或密码错误".</li>
 * <li>/sdkv2/member/token: {username (may be empty), token}; a given username must be the token's account name or
 * its phone.</li>
 * <li>/sdkv2/member/vlogin: {username: phone, vcode (a LoginCode)}: logs into the account named by the phone, else
 * the first account bound to it, else creates an account named by the phone, with no password.</li>
 * <li>/sdkv2/member/randreg: one-key: makes "yx" + 8 digits and an 8-character password.</li>
 * <li>/sdkv2/member/code: {temp: LoginCode|RegCode|ForgetCode|BindMobileCode, username} makes a 6-digit code for
 * the phone (for ForgetCode the username may be an account: the code goes to its bound phone), prints "[stand-in]
 * SMS code for PHONE: CODE" and answers {result 0, msg}. A code lasts 10 minutes and works once, for its kind
 * only. RegCode for a registered phone: 2.</li>
 * <li>/sdkv2/member/back_username: {username: phone, vcode (ForgetCode or LoginCode)} -> plain data {"usernames":
 * [every account named by or bound to the phone]}.</li>
 * <li>/sdkv2/forgetypwd/check_forgetypwd: {username: account or phone, vcode (the ForgetCode sent to the account's
 * phone)} -> plain data {"hash", "username"}.</li>
 * <li>/sdkv2/forgetypwd/forgetypwd2: {hash, username, gameid, npwd} sets the password; the hash works once, for 30
 * minutes -> {result 0, msg}.</li>
 * <li>/sdkv2/member/identity: {token, realname, idcard (18 characters; checksum and birth date are checked)} ->
 * plain data {"username", "adult": bool}.</li>
 * <li>/sdkv2/member/upgrade: {token, phone (or username), vcode (a BindMobileCode)} binds the phone -> data
 * ENC{username, token}, the token unchanged.</li>
 * <li>/sdkv2/member/jump GET ?appID&timestamp&data=(client-encrypted {token, jump_url}): a current token -> 302 to
 * jump_url, setting cookie standin_token; otherwise a 403 HTML page.</li>
 * </ul>
 * <h2>Reports: each is added to {@link #records} as "PATH JSON" (decrypted or plain) and printed</h2>
 * <ul>
 * <li>/sdkv2/member_stay/boot: TimeReport -> data ENC{"id": a new session id, "sdkdebug": "1"|"0"}
 * (setSdkDebug).</li>
 * <li>/sdkv2/member_stay/quit: TimeReport with that id -> ENC{"id", "seconds"}; unknown id: 6.</li>
 * <li>/sdkv2/member_login_success/boot and /quit: LoginReport with token -> ENC{"username", "dateline"}; unknown
 * token: 4 (the token is recorded as "(username)").</li>
 * <li>/api/sdk_action/add (data = encrypted record), /sdkv2/member/achievement (data = encrypted role JSON; a
 * trailing ",}" is tolerated), /sdk/sdkdebug/index and /sdk/game_monitor/index (plain form fields) -> {result 0,
 * msg}.</li>
 * <li>/sdk/game_monitor/boot GET -> data {"monitor": "1"|"0"} (setMonitor).</li>
 * </ul>
 * <h2>Other services</h2>
 * <ul>
 * <li>/sdk/notice/close GET -> {result 0, data {"ip": the caller's address}}; while closed (setClosed(html), or
 * system property standin.closed at start) {"result": "-6", data {html}}.</li>
 * <li>/sdkv2/sdk_notify_box/get_config GET -> data {"retry_time": 1200, "login": [{url}], "level": [{url, level,
 * max_level, retry_time: 0}], "recharge": [{url}]}, one entry per notice added with addLoginNotice /
 * addLevelNotice / addRechargeNotice; url = http://127.0.0.1:PORT/sdk/notice/ID; result 1 while
 * setNoticeBoxDown(true).</li>
 * <li>/sdk/notice/ID GET ?role_id&level&username&game_id -> data {"html", "retry": 1} the first time a user asks
 * (for a level notice, with a level in [level, max_level)); after that, or out of range, {"retry": 1} with no
 * content; unknown ID: 6.</li>
 * <li>/index.php/sdkv3/msg_api/user_msg/ POST GetNewMsg (token) -> data {"count" (setMessageCount), "tip": {text,
 * image (http://127.0.0.1:PORT/standin/tip.png, or ""), url}}; a tip (setTip) goes once to each user; unknown
 * token: 4.</li>
 * <li>/index.php/sdkv3/msg_api/resources/ GET -> data {"phone" (setServicePhone), "refresh_interval": 60,
 * "timeout": 10}.</li>
 * <li>/standin/order GET ?username&goodsName&goodsID (or goodsId)&amount -> text/plain ENC(order), as signOrder.
 * /sdkv2/pay GET ?gid&openuid&game_trade_no -> an HTML page with the order, "未支付" (the page reloads every 3 s)
 * until a test calls setOrderPaid; then "已支付", and the page calls VsgSDK.chargeDone(true). Nothing marks an order
 * paid by itself.</li>
 * <li>/standin/echo POST -> data {"body": the request body (gunzipped when Content-Encoding is gzip), "content_type":
 * its Content-Type header, or "null"}.</li>
 * <li>/standin/stall GET -> the first line of a JSON answer, then, 3 s later, the rest.</li>
 * <li>HTML pages: /index.php/sdkv3/user/index, /sdk/user/center, /sdkv2/record/index (the user from the jump
 * cookie, with the orders), /sdk/user/card, /sdk/act, /sdk/user/upgrade, /agreement/sdk/index.html. PNG:
 * /theme/home/m/img/icon_user.png, /standin/tip.png. Anything else: 404.</li>
 * </ul>
 */
public final class StandInServer {
    static final int OK = 0, E_BAD = 1, E_EXISTS = 2, E_LOGIN = 3, E_TOKEN = 4, E_CODE = 5, E_NOTFOUND = 6, E_INPUT = 7;
    static final List<String> CODE_KINDS = List.of("LoginCode", "RegCode", "ForgetCode", "BindMobileCode");
    private static final long CODE_TTL_MS = 10 * 60 * 1000, HASH_TTL_MS = 30 * 60 * 1000;
    private static final String TEXT = "text/plain; charset=utf-8", HTML = "text/html; charset=utf-8";

    /** Every report, "PATH JSON", in arrival order. */
    public static final List<String> records = Collections.synchronizedList(new ArrayList<>());
    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpServer server;
    private static volatile int port;
    private static PrivateKey privateKey;
    private static PublicKey publicKey;

    // all state below is guarded by LOCK
    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();          // token -> account name
    private static final Map<String, Object[]> codes = new HashMap<>();         // phone|kind -> {code, expiry}
    private static final Map<String, String> lastCodes = new HashMap<>();       // phone -> last code
    private static final Map<String, Object[]> resetHashes = new HashMap<>();   // hash -> {name, expiry}
    private static final Map<String, long[]> stays = new HashMap<>();           // session id -> {start, end}
    private static final Map<String, Order> orders = new LinkedHashMap<>();
    private static final List<Notice> notices = new ArrayList<>();
    private static final Set<String> tipSeen = new HashSet<>();
    private static int staySeq, noticeSeq, orderSeq, messageCount, realNameMode;
    private static String closedHtml, tipText, tipUrl, servicePhone = "4000000000";
    private static boolean tipImage, sdkDebug, monitor, askBind, noticeBoxDown;

    static final class Account { String name, pwd, phone, token, realName, idCard; }
    static final class Order {
        final String tradeNo = "SI" + now() + String.format("%04d", ++orderSeq), username, goodsName, goodsId, amount;
        boolean paid;
        Order(String username, String goodsName, String goodsId, String amount) { this.username = username; this.goodsName = goodsName; this.goodsId = goodsId; this.amount = amount; }
    }

    static final class Notice {
        final int id = ++noticeSeq, minLevel, maxLevel;
        final String type, html;
        final Set<String> shownTo = new HashSet<>();
        Notice(String type, int minLevel, int maxLevel, String html) { this.type = type; this.minLevel = minLevel; this.maxLevel = maxLevel; this.html = html; }
    }

    /** Ends a request with {"result": code, "msg": msg}. */
    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    record Reply(int status, String type, byte[] body, Map<String, String> headers) {
        Reply(int status, String type, String body) { this(status, type, body.getBytes(StandardCharsets.UTF_8), Map.of()); }
    }

    private StandInServer() { }

    // ---------------------------------------------------------------- life cycle and test API

    /** Listens on 127.0.0.1:port (0 picks a free one, see port()); a second call does nothing. */
    public static synchronized void start(int wantedPort) {
        if (server != null) { return; }
        loadKey();
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", wantedPort), 0);
            s.createContext("/", StandInServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in"); t.setDaemon(true); return t; }));
            s.start();
            server = s;
            port = s.getAddress().getPort();
        } catch (IOException e) {
            throw new IllegalStateException("stand-in: cannot listen on port " + wantedPort, e);
        }
        String closed = System.getProperty("standin.closed");
        if (closed != null && !closed.isEmpty()) { setClosed(closed); }
        System.out.println("[stand-in] listening on " + base());
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            System.out.println("[stand-in] stopped");
        }
    }

    public static int port() { return port; }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 18080));
    }

    /** Forgets every account, code, order, notice, report and setting. */
    public static void reset() {
        synchronized (LOCK) {
            for (Map<?, ?> m : List.of(accounts, tokens, codes, lastCodes, resetHashes, stays, orders)) { m.clear(); }
            notices.clear();
            tipSeen.clear();
            records.clear();
            messageCount = realNameMode = 0;
            closedHtml = tipText = tipUrl = null;
            tipImage = sdkDebug = monitor = askBind = noticeBoxDown = false;
        }
    }

    /** The last SMS code made for this phone, or null. */
    public static String lastCode(String phone) { synchronized (LOCK) { return lastCodes.get(phone); } }
    /** Closes the game: notice/close answers "-6" with this html; null opens it again. */
    public static void setClosed(String html) { synchronized (LOCK) { closedHtml = html; } }
    public static void setSdkDebug(boolean on) { synchronized (LOCK) { sdkDebug = on; } }
    public static void setMonitor(boolean on) { synchronized (LOCK) { monitor = on; } }
    /** While down, the notice box's get_config answers result 1. */
    public static void setNoticeBoxDown(boolean down) { synchronized (LOCK) { noticeBoxDown = down; } }
    /** 0: no real-name check; 1: optional; 2: required (asked while the account has no real name). */
    public static void setRealNameMode(int mode) { synchronized (LOCK) { realNameMode = mode; } }
    /** Asks accounts without a phone to bind one after login. */
    public static void setAskBind(boolean on) { synchronized (LOCK) { askBind = on; } }
    public static void setServicePhone(String phone) { synchronized (LOCK) { servicePhone = phone; } }
    public static void setMessageCount(int count) { synchronized (LOCK) { messageCount = count; } }
    /** A tip for the message poll, given once to each user; a null text removes it. */
    public static void setTip(String text, String url, boolean withImage) {
        synchronized (LOCK) { tipText = text; tipUrl = url; tipImage = withImage; tipSeen.clear(); }
    }

    public static int addLoginNotice(String html) { return addNotice("login", 0, 0, html); }
    /** Shown to roles whose level is in [minLevel, maxLevel). */
    public static int addLevelNotice(int minLevel, int maxLevel, String html) { return addNotice("level", minLevel, maxLevel, html); }
    public static int addRechargeNotice(String html) { return addNotice("recharge", 0, 0, html); }
    private static int addNotice(String type, int min, int max, String html) {
        synchronized (LOCK) {
            Notice n = new Notice(type, min, max, html);
            notices.add(n);
            return n.id;
        }
    }

    /**
     * Makes an unpaid order and returns its JSON {username, openUID (= username), goodsName, goodsID,
     * amount, game_trade_no, timestamp} encrypted with the private key: what a game hands to
     * SdkFacade.pay. amount must be a positive number.
     */
    public static String signOrder(String username, String goodsName, String goodsId, String amount) {
        loadKey();
        try {
            if (!(Double.parseDouble(amount) > 0)) { throw new NumberFormatException(); }
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("amount must be a positive number: " + amount);
        }
        synchronized (LOCK) {
            Order o = new Order(username, goodsName, goodsId, amount);
            orders.put(o.tradeNo, o);
            return encrypt(obj("username", username, "openUID", username, "goodsName", goodsName, "goodsID", goodsId,
                    "amount", amount, "game_trade_no", o.tradeNo, "timestamp", String.valueOf(now() / 1000)).toString(), privateKey);
        }
    }

    /** Marks the order paid; false when there is no such order. */
    public static boolean setOrderPaid(String tradeNo) {
        synchronized (LOCK) {
            Order o = orders.get(tradeNo);
            if (o != null) {
                o.paid = true;
                System.out.println("[stand-in] order " + tradeNo + " marked paid");
            }
            return o != null;
        }
    }

    public static boolean isOrderPaid(String tradeNo) { synchronized (LOCK) { return orders.containsKey(tradeNo) && orders.get(tradeNo).paid; } }
    /** Trade numbers of all orders, oldest first. */
    public static List<String> orderNumbers() { synchronized (LOCK) { return new ArrayList<>(orders.keySet()); } }
    /** The account's current token, or null. */
    public static String tokenOf(String username) { synchronized (LOCK) { return accounts.containsKey(username) ? accounts.get(username).token : null; } }
    /** Encrypts JSON as the SDK does (public key), for tests that call the server directly. */
    public static String encryptForServer(String json) { loadKey(); return encrypt(json, publicKey); }
    /** Opens an ENC(...) answer as the SDK does (public key). */
    public static String decryptAnswer(String data) { loadKey(); return decrypt(data, publicKey); }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String query = ex.getRequestURI().getRawQuery(), path = ex.getRequestURI().getPath();
            System.out.println("[stand-in] " + ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath()
                    + (query == null ? "" : "?" + (query.length() > 200 ? query.substring(0, 200) + "..." : query)));
            Map<String, String> q = form(query);
            if (path.equals("/standin/stall")) { // half an answer, then a pause longer than a short read timeout
                ex.sendResponseHeaders(200, 0);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write("{\"result\":0,\n".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    Thread.sleep(3000);
                    out.write("\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
                } catch (IOException | InterruptedException e) {
                    // the client has given up
                }
                return;
            }
            if (path.equals("/standin/echo")) {
                InputStream body = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))
                        ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
                q.put("body", new String(body.readAllBytes(), StandardCharsets.UTF_8));
                q.put("content_type", String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
            } else if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            path = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            String cookie = ex.getRequestHeaders().getFirst("Cookie"), ip = ex.getRemoteAddress().getAddress().getHostAddress();
            synchronized (LOCK) {
                try {
                    reply = route(path, q, cookie, ip);
                } catch (Fail f) {
                    reply = json(obj("result", f.code, "msg", f.getMessage()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, TEXT, "stand-in error: " + e);
        }
        reply.headers().forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        ex.getResponseHeaders().set("Content-Type", reply.type());
        boolean empty = reply.body().length == 0 || "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.status(), empty ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) { out.write(empty ? new byte[0] : reply.body()); }
    }

    private static Reply route(String path, Map<String, String> q, String cookie, String ip) {
        switch (path) {
            case "/sdkv2/member/reg": return register(in(q));
            case "/sdkv2/member/login": return login(in(q));
            case "/sdkv2/member/token": return tokenLogin(in(q));
            case "/sdkv2/member/vlogin": return codeLogin(in(q));
            case "/sdkv2/member/randreg": return oneKey();
            case "/sdkv2/member/code": return sendCode(in(q));
            case "/sdkv2/member/back_username": return backUsername(in(q));
            case "/sdkv2/forgetypwd/check_forgetypwd": return checkForget(in(q));
            case "/sdkv2/forgetypwd/forgetypwd2": return resetPassword(in(q));
            case "/sdkv2/member/identity": return identity(in(q));
            case "/sdkv2/member/upgrade": return bindPhone(in(q));
            case "/sdkv2/member/jump": return jump(q);
            case "/sdkv2/member_stay/boot": return stayBoot(path, in(q));
            case "/sdkv2/member_stay/quit": return stayQuit(path, in(q));
            case "/sdkv2/member_login_success/boot":
            case "/sdkv2/member_login_success/quit": return loginReport(path, in(q));
            case "/api/sdk_action/add":
            case "/sdkv2/member/achievement": return recorded(path, in(q));
            case "/sdk/sdkdebug/index":
            case "/sdk/game_monitor/index": return recorded(path, plain(q));
            case "/sdk/game_monitor/boot": return ok("ok", obj("monitor", monitor ? "1" : "0"));
            case "/sdk/notice/close":
                return closedHtml == null ? ok("ok", obj("ip", ip))
                        : json(obj("result", "-6", "msg", "服务器维护中", "data", obj("html", closedHtml)));
            case "/sdkv2/sdk_notify_box/get_config": return noticeConfig();
            case "/index.php/sdkv3/msg_api/user_msg": return userMsg(in(q));
            case "/index.php/sdkv3/msg_api/resources": return ok("ok", obj("phone", servicePhone, "refresh_interval", 60, "timeout", 10));
            case "/standin/order": return orderText(q);
            case "/standin/echo": return ok("ok", obj("body", q.get("body"), "content_type", q.get("content_type")));
            case "/sdkv2/pay": return payPage(q);
            case "/theme/home/m/img/icon_user.png": return new Reply(200, "image/png", png(0x4a90d9), Map.of());
            case "/standin/tip.png": return new Reply(200, "image/png", png(0xe8743b), Map.of());
            case "/index.php/sdkv3/user/index":
            case "/sdk/user/center": return userPage(cookie, "用户中心");
            case "/sdkv2/record/index": return userPage(cookie, "充值记录");
            case "/sdk/user/card": return html(200, "礼包", "<p>暂无可领取的礼包。</p>");
            case "/sdk/act": return html(200, "活动", "<p>暂无进行中的活动。</p>");
            case "/sdk/user/upgrade": return html(200, "绑定手机", "<p>请登录后在游戏内绑定手机，绑定需要短信验证码。</p>");
            case "/agreement/sdk/index.html": return html(200, "用户服务协议", "<p>这是本机测试用的服务协议页面。</p>");
            default:
                if (path.matches("/sdk/notice/\\d{1,9}")) { return notice(Integer.parseInt(path.substring("/sdk/notice/".length())), q); }
                return new Reply(404, TEXT, "not found: " + path);
        }
    }

    // ---------------------------------------------------------------- accounts

    private static Reply register(JSONObject d) {
        String user = d.optString("username").trim();
        Account a;
        if (!d.optString("vcode").isEmpty()) {
            checkPhone(user);
            need(!accounts.containsKey(user), E_EXISTS, "该手机号已注册");
            useCode(user, d.optString("vcode"), "RegCode");
            a = create(user, password(d.optString("npwd")), user);
        } else {
            need(!isPhone(user), E_INPUT, "抱歉不能用手机号注册");
            need(user.matches("[A-Za-z0-9_]{6,20}"), E_INPUT, "帐号为6-20位的字母或数字组合");
            need(!accounts.containsKey(user), E_EXISTS, "该用户名已被注册");
            a = create(user, password(d.optString("pwd")), null);
        }
        return loggedIn(a, null, "注册成功");
    }

    private static Reply login(JSONObject d) {
        String user = d.optString("username").trim(), pwd = d.optString("pwd");
        List<Account> candidates = accounts.containsKey(user) ? List.of(accounts.get(user)) : accountsOfPhone(user);
        for (Account a : candidates) {
            if (a.pwd != null && a.pwd.equalsIgnoreCase(pwd)) { return loggedIn(a, null, "登录成功"); }
        }
        throw new Fail(E_LOGIN, "用户名或密码错误");
    }

    private static Reply tokenLogin(JSONObject d) {
        Account a = byToken(d.optString("token"));
        String user = d.optString("username").trim();
        need(user.isEmpty() || user.equals(a.name) || user.equals(a.phone), E_TOKEN, "登录已失效，请重新登录");
        return loggedIn(a, null, "登录成功");
    }

    private static Reply codeLogin(JSONObject d) {
        String phone = d.optString("username").trim();
        checkPhone(phone);
        useCode(phone, d.optString("vcode"), "LoginCode");
        Account a = accounts.get(phone);
        if (a == null) {
            List<Account> bound = accountsOfPhone(phone);
            a = bound.isEmpty() ? create(phone, null, phone) : bound.get(0);
        }
        return loggedIn(a, null, "登录成功");
    }

    private static Reply oneKey() {
        String name;
        do {
            name = "yx" + String.format("%08d", RANDOM.nextInt(100_000_000));
        } while (accounts.containsKey(name));
        String abc = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder pw = new StringBuilder();
        while (pw.length() < 8) { pw.append(abc.charAt(RANDOM.nextInt(abc.length()))); }
        return loggedIn(create(name, md5(pw.toString()), null), pw.toString(), "注册成功");
    }

    private static Reply sendCode(JSONObject d) {
        String kind = d.optString("temp"), user = d.optString("username").trim(), phone = user;
        need(CODE_KINDS.contains(kind), E_INPUT, "未知的验证码类型");
        if (kind.equals("ForgetCode")) {
            Account a = accounts.containsKey(user) ? accounts.get(user) : isPhone(user) ? first(accountsOfPhone(user)) : null;
            need(a != null, E_NOTFOUND, isPhone(user) ? "该手机号未绑定任何账号" : "账号不存在");
            need(a.phone != null, E_NOTFOUND, "该账号未绑定手机，请联系客服");
            phone = a.phone;
        }
        checkPhone(phone);
        need(!kind.equals("RegCode") || !accounts.containsKey(phone), E_EXISTS, "该手机号已注册");
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        codes.put(phone + "|" + kind, new Object[]{code, now() + CODE_TTL_MS});
        lastCodes.put(phone, code);
        System.out.println("[stand-in] SMS code for " + phone + ": " + code);
        return json(obj("result", OK, "msg", "验证码已发送"));
    }

    private static Reply backUsername(JSONObject d) {
        String phone = d.optString("username").trim();
        checkPhone(phone);
        useCode(phone, d.optString("vcode"), "ForgetCode", "LoginCode");
        JSONArray names = new JSONArray();
        for (Account a : accounts.values()) {
            if (phone.equals(a.name) || phone.equals(a.phone)) { names.put(a.name); }
        }
        need(names.length() > 0, E_NOTFOUND, "该手机号未绑定任何账号");
        return ok("找回成功", obj("usernames", names));
    }

    private static Reply checkForget(JSONObject d) {
        String user = d.optString("username").trim();
        Account a = accounts.containsKey(user) ? accounts.get(user) : first(accountsOfPhone(user));
        need(a != null, E_NOTFOUND, "账号不存在");
        need(a.phone != null, E_NOTFOUND, "该账号未绑定手机，请联系客服");
        useCode(a.phone, d.optString("vcode"), "ForgetCode");
        String hash = randomHex(16);
        resetHashes.put(hash, new Object[]{a.name, now() + HASH_TTL_MS});
        return ok("验证成功", obj("hash", hash, "username", a.name));
    }

    private static Reply resetPassword(JSONObject d) {
        Object[] h = resetHashes.get(d.optString("hash"));
        String user = d.optString("username");
        need(h != null && (long) h[1] >= now() && (user.isEmpty() || user.equals(h[0])), E_CODE, "验证已失效，请重新找回密码");
        Account a = accounts.get((String) h[0]);
        a.pwd = password(d.optString("npwd"));
        resetHashes.remove(d.optString("hash"));
        revoke(a);
        return json(obj("result", OK, "msg", "密码设置成功"));
    }

    private static Reply identity(JSONObject d) {
        Account a = byToken(d.optString("token"));
        String name = d.optString("realname").trim(), id = d.optString("idcard").trim().toUpperCase();
        need(name.length() >= 2 && name.length() <= 20, E_INPUT, "请输入真实姓名");
        LocalDate birth = idBirthDate(id);
        need(birth != null, E_INPUT, "身份证号码不正确");
        a.realName = name;
        a.idCard = id;
        return ok("实名认证成功", obj("username", a.name, "adult", Period.between(birth, LocalDate.now()).getYears() >= 18));
    }

    private static Reply bindPhone(JSONObject d) {
        Account a = byToken(d.optString("token"));
        String phone = d.optString("phone", d.optString("username")).trim();
        checkPhone(phone);
        useCode(phone, d.optString("vcode"), "BindMobileCode");
        a.phone = phone;
        return okEnc("绑定成功", obj("username", a.name, "token", a.token));
    }

    private static Reply jump(Map<String, String> q) {
        JSONObject d;
        try {
            d = in(q);
        } catch (Fail f) {
            return html(400, "出错了", "<p>" + esc(f.getMessage()) + "</p>");
        }
        String token = d.optString("token"), target = d.optString("jump_url");
        if (!tokens.containsKey(token)) { return html(403, "登录已失效", "<p>登录已失效，请重新登录。</p>"); }
        if (!target.startsWith("http://") && !target.startsWith("https://")) { return html(400, "出错了", "<p>跳转地址无效</p>"); }
        return new Reply(302, HTML, page("跳转", "<a href=\"" + esc(target) + "\">继续</a>").getBytes(StandardCharsets.UTF_8),
                Map.of("Location", target, "Set-Cookie", "standin_token=" + token + "; Path=/"));
    }

    private static Account create(String name, String pwd, String phone) {
        Account a = new Account();
        a.name = name; a.pwd = pwd; a.phone = phone;
        accounts.put(name, a);
        System.out.println("[stand-in] account created: " + name);
        return a;
    }

    /** Issues a new token (the old one stops working) and answers ENC{username, token, ...}. */
    private static Reply loggedIn(Account a, String newPassword, String msg) {
        revoke(a);
        a.token = randomHex(16);
        tokens.put(a.token, a.name);
        JSONObject data = obj("username", a.name, "token", a.token);
        if (newPassword != null) { put(data, "password", newPassword); }
        if (realNameMode != 0 && a.realName == null) { put(data, "identity", realNameMode); }
        if (askBind && a.phone == null) { put(data, "bind", 1); }
        return okEnc(msg, data);
    }

    private static void revoke(Account a) {
        tokens.remove(a.token);
        a.token = null;
    }

    private static Account byToken(String token) {
        need(tokens.containsKey(token), E_TOKEN, "登录已失效，请重新登录");
        return accounts.get(tokens.get(token));
    }

    private static List<Account> accountsOfPhone(String phone) {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (phone.equals(a.phone)) { list.add(a); }
        }
        return list;
    }

    private static Account first(List<Account> list) { return list.isEmpty() ? null : list.get(0); }

    private static void useCode(String phone, String code, String... kinds) {
        for (String kind : kinds) {
            Object[] c = codes.get(phone + "|" + kind);
            if (c != null && c[0].equals(code.trim()) && (long) c[1] >= now()) {
                codes.remove(phone + "|" + kind);
                return;
            }
        }
        throw new Fail(E_CODE, "验证码错误或已过期");
    }

    private static String password(String md5) {
        need(md5.matches("[0-9a-fA-F]{32}") && !md5.equalsIgnoreCase(md5("")), E_INPUT, "请输入密码");
        return md5.toLowerCase();
    }

    private static boolean isPhone(String s) { return s != null && s.matches("1[3-9]\\d{9}"); }
    private static void checkPhone(String s) { need(isPhone(s), E_INPUT, "请输入正确的手机号"); }

    private static void need(boolean condition, int code, String msg) {
        if (!condition) { throw new Fail(code, msg); }
    }

    /** The birth date of a valid 18-character ID number, or null. */
    private static LocalDate idBirthDate(String id) {
        if (!id.matches("\\d{17}[0-9X]")) { return null; }
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) { sum += (id.charAt(i) - '0') * w[i]; }
        try {
            LocalDate birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            boolean ok = "10X98765432".charAt(sum % 11) == id.charAt(17) && !birth.isAfter(LocalDate.now()) && birth.getYear() >= 1900;
            return ok ? birth : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- reports and services

    private static Reply recorded(String path, JSONObject d) {
        String entry = path + " " + d;
        records.add(entry);
        System.out.println("[stand-in] record: " + entry);
        return json(obj("result", OK, "msg", "ok"));
    }

    private static Reply stayBoot(String path, JSONObject d) {
        String id = String.valueOf(++staySeq);
        stays.put(id, new long[]{now(), 0});
        recorded(path, put(d, "id", id));
        return okEnc("ok", obj("id", id, "sdkdebug", sdkDebug ? "1" : "0"));
    }

    private static Reply stayQuit(String path, JSONObject d) {
        recorded(path, d);
        long[] s = stays.get(d.optString("id"));
        need(s != null, E_NOTFOUND, "没有这次启动的记录");
        s[1] = now();
        return okEnc("ok", obj("id", d.optString("id"), "seconds", (s[1] - s[0]) / 1000));
    }

    private static Reply loginReport(String path, JSONObject d) {
        Account a = byToken(d.optString("token"));
        JSONObject shown = new JSONObject();
        for (Iterator<String> it = d.keys(); it.hasNext(); ) {
            String k = it.next();
            put(shown, k, k.equals("token") ? "(" + a.name + ")" : d.opt(k));
        }
        recorded(path, shown);
        return okEnc("ok", obj("username", a.name, "dateline", d.optString("dateline")));
    }

    private static Reply noticeConfig() {
        need(!noticeBoxDown, E_BAD, "通知服务维护中");
        JSONObject data = obj("retry_time", 1200, "login", new JSONArray(), "level", new JSONArray(), "recharge", new JSONArray());
        for (Notice n : notices) {
            JSONObject e = obj("url", base() + "/sdk/notice/" + n.id);
            if (n.type.equals("level")) { put(put(put(e, "level", n.minLevel), "max_level", n.maxLevel), "retry_time", 0); }
            data.optJSONArray(n.type).put(e);
        }
        return ok("ok", data);
    }

    private static Reply notice(int id, Map<String, String> q) {
        Notice n = null;
        for (Notice each : notices) { n = each.id == id ? each : n; }
        need(n != null, E_NOTFOUND, "公告不存在");
        int level;
        try {
            level = Integer.parseInt(q.getOrDefault("level", "0"));
        } catch (NumberFormatException e) {
            level = 0;
        }
        boolean fits = !n.type.equals("level") || (level >= n.minLevel && level < n.maxLevel);
        if (!fits || !n.shownTo.add(q.getOrDefault("username", ""))) { return ok("ok", obj("retry", 1)); }
        return ok("ok", obj("html", n.html, "retry", 1));
    }

    private static Reply userMsg(JSONObject d) {
        Account a = byToken(d.optString("token"));
        JSONObject data = obj("count", messageCount);
        if (tipText != null && tipSeen.add(a.name)) {
            put(data, "tip", obj("text", tipText, "image", tipImage ? base() + "/standin/tip.png" : "", "url", tipUrl == null ? "" : tipUrl));
        }
        return ok("ok", data);
    }

    private static Reply orderText(Map<String, String> q) {
        String user = q.getOrDefault("username", ""), goods = q.getOrDefault("goodsName", "");
        String goodsId = q.getOrDefault("goodsID", q.getOrDefault("goodsId", "")), amount = q.getOrDefault("amount", "");
        if (user.isEmpty() || goods.isEmpty() || goodsId.isEmpty()) {
            return new Reply(400, TEXT, "username, goodsName, goodsID and amount are needed");
        }
        try {
            return new Reply(200, TEXT, signOrder(user, goods, goodsId, amount));
        } catch (IllegalArgumentException e) {
            return new Reply(400, TEXT, e.getMessage());
        }
    }

    private static Reply payPage(Map<String, String> q) {
        Order o = orders.get(q.getOrDefault("game_trade_no", ""));
        if (o == null || !o.username.equals(q.getOrDefault("openuid", ""))) { return html(404, "支付", "<p>订单不存在或不属于当前账号。</p>"); }
        String body = "<table><tr><td>订单号</td><td>" + esc(o.tradeNo) + "</td></tr><tr><td>账号</td><td>" + esc(o.username)
                + "</td></tr><tr><td>商品</td><td>" + esc(o.goodsName) + " (" + esc(o.goodsId) + ")</td></tr><tr><td>金额</td><td>"
                + esc(o.amount) + " 元</td></tr><tr><td>状态</td><td id=\"status\">" + (o.paid ? "已支付" : "未支付") + "</td></tr></table>";
        if (o.paid) {
            body += "<script>if(window.VsgSDK)VsgSDK.chargeDone(true);</script>"
                    + "<button onclick=\"if(window.VsgSDK)VsgSDK.clickOnSuccess()\">返回游戏</button>";
        } else {
            body = "<meta http-equiv=\"refresh\" content=\"3\">" + body
                    + "<p>等待支付结果……</p><button onclick=\"if(window.VsgSDK)VsgSDK.clickOnFailure()\">取消支付</button>";
        }
        return html(200, "支付", body);
    }

    private static Reply userPage(String cookie, String title) {
        Account a = null;
        for (String part : cookie == null ? new String[0] : cookie.split(";\\s*")) {
            String token = part.startsWith("standin_token=") ? part.substring(14) : "";
            a = tokens.containsKey(token) ? accounts.get(tokens.get(token)) : a;
        }
        if (a == null) { return html(200, title, "<p>未登录。</p>"); }
        StringBuilder sb = new StringBuilder("<p>账号：" + esc(a.name) + "</p><p>手机：" + (a.phone == null ? "未绑定"
                : esc(a.phone.substring(0, 3) + "****" + a.phone.substring(7))) + "</p><p>实名：" + (a.realName == null ? "未认证" : "已认证")
                + "</p><h3>充值记录</h3><ul>");
        for (Order o : orders.values()) {
            if (o.username.equals(a.name)) {
                sb.append("<li>").append(esc(o.tradeNo + " " + o.goodsName + " " + o.amount)).append(" 元 ").append(o.paid ? "已支付" : "未支付").append("</li>");
            }
        }
        return html(200, title, sb.append("</ul>").toString());
    }

    // ---------------------------------------------------------------- helpers

    private static String base() { return "http://127.0.0.1:" + port; }
    private static long now() { return System.currentTimeMillis(); }
    private static Reply json(JSONObject o) { return new Reply(200, "application/json; charset=utf-8", o.toString()); }
    private static Reply ok(String msg, Object data) { return json(obj("result", OK, "msg", msg, "data", data)); }
    private static Reply okEnc(String msg, JSONObject data) { return ok(msg, encrypt(data.toString(), privateKey)); }
    private static Reply html(int status, String title, String body) { return new Reply(status, HTML, page(title, body)); }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h2>" + esc(title)
                + "</h2>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) { put(o, (String) kv[i], kv[i + 1]); }
        return o;
    }

    private static JSONObject put(JSONObject o, String k, Object v) {
        try {
            return o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** The request's JSON: the decrypted "data", or the plain form fields when there is no data. */
    private static JSONObject in(Map<String, String> q) {
        String data = q.get("data");
        if (data == null || data.isEmpty()) { return plain(q); }
        String text;
        try {
            text = decrypt(data.replace(' ', '+'), privateKey); // an unencoded '+' in a query arrives as a space
        } catch (RuntimeException e) {
            throw new Fail(E_BAD, "数据解密失败");
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            try {
                return new JSONObject(text.replaceAll(",\\s*}\\s*$", "}")); // the role report can end in ",}"
            } catch (JSONException e2) {
                throw new Fail(E_BAD, "数据格式错误");
            }
        }
    }

    private static JSONObject plain(Map<String, String> q) {
        JSONObject o = new JSONObject();
        q.forEach((k, v) -> put(o, k, v));
        return o;
    }

    private static synchronized void loadKey() {
        if (privateKey != null) { return; }
        String path = System.getProperty("standin.key", "stubs/standin-private-key.txt");
        try {
            String b64 = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.US_ASCII).replaceAll("\\s", "");
            KeyFactory kf = KeyFactory.getInstance("RSA");
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) kf.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64)));
            publicKey = kf.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
            privateKey = key;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in: cannot read the private key from " + Paths.get(path).toAbsolutePath(), e);
        }
    }

    /** PKCS#1 v1.5 over (block - 11)-byte chunks, the blocks concatenated, Base64 without line breaks. */
    private static String encrypt(String text, Key key) {
        byte[] in = text.getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, key, in, ((RSAKey) key).getModulus().bitLength() / 8 - 11));
    }

    private static String decrypt(String b64, Key key) {
        byte[] in = Base64.getMimeDecoder().decode(b64);
        return new String(rsa(Cipher.DECRYPT_MODE, key, in, ((RSAKey) key).getModulus().bitLength() / 8), StandardCharsets.UTF_8);
    }

    private static byte[] rsa(int mode, Key key, byte[] in, int chunk) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(mode, key);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < in.length; i += chunk) { out.writeBytes(c.doFinal(in, i, Math.min(chunk, in.length - i))); }
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalArgumentException("stand-in: RSA failed", e);
        }
    }

    static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
    }

    /** A 24x24 PNG: a white disc on a coloured square. */
    private static byte[] png(int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(), idat = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        for (int y = 0; y < 24; y++) {
            raw.write(0); // filter type: none
            for (int x = 0; x < 24; x++) {
                int c = (x - 12) * (x - 12) + (y - 12) * (y - 12) < 49 ? 0xffffff : rgb;
                raw.writeBytes(new byte[]{(byte) (c >> 16), (byte) (c >> 8), (byte) c});
            }
        }
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) { z.write(raw.toByteArray()); } catch (IOException e) { throw new UncheckedIOException(e); }
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(24).putInt(24).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
