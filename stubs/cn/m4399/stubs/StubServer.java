// Stands in for every server the SDK calls (m.recharge.example, m.example, pay.vendor.example,
// update.example): SDK config, pay config, placing online and console orders, captcha image and
// check, youbi balance and exchange, order inquiry and notify, the update check, and the downloads
// of the update APK, the payment helper APK and the pay icons. It listens on 127.0.0.1:80 (http) and
// 127.0.0.1:443 (https, key pair from the key store the build makes); the test JVM's hosts file
// sends the code's own host names here. Answers are computed from the request, the data file
// stubs/config.json and the state kept here. Every order placed stays unpaid unless a test calls
// markPaid (or a youbi exchange pays it at once).
package cn.m4399.stubs;

import cn.m4399.recharge.control.strategy.sign.SignUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    private static final String NOTIFY_PATH = "/pay/sdk_pay_notify.php";
    private static final String SESSION_COOKIE = "STUBSID";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** One order placed here. */
    private static class Order {
        final String number;
        final String mark;
        final String uid;
        volatile boolean paid;
        volatile boolean markChecked;

        Order(String number, String mark, String uid) {
            this.number = number;
            this.mark = mark;
            this.uid = uid;
        }
    }

    private final JSONObject mData;
    private final AtomicLong mOrderSeq = new AtomicLong(100000);
    private final AtomicLong mUidSeq = new AtomicLong(3000000);
    private final Map<String, Order> mOrders = new ConcurrentHashMap<String, Order>();
    private final Set<String> mMarks = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> mBalances = new ConcurrentHashMap<String, Integer>();
    private final Map<String, String> mConsoleUids = new ConcurrentHashMap<String, String>();
    private final Map<String, String> mCaptchas = new ConcurrentHashMap<String, String>();
    private final Set<String> mCaptchaPassed = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<String, byte[]>();
    private final Random mRandom = new Random();
    private volatile String mLastOrder;
    private volatile String mLastCaptcha;

    private HttpServer mHttp;
    private HttpsServer mHttps;
    private ExecutorService mExecutor;

    public StubServer() {
        mData = readData();
    }

    /** Binds 127.0.0.1:80 and :443 (root only); nothing stays bound when it fails. */
    public void start() throws IOException {
        try {
            startImpl();
        } catch (IOException e) {
            stop();
            throw e;
        } catch (RuntimeException e) {
            stop();
            throw e;
        }
    }

    private void startImpl() throws IOException {
        mExecutor = Executors.newCachedThreadPool();
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
                } finally {
                    exchange.close();
                }
            }
        };
        mHttp = HttpServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 80), 0);
        mHttp.createContext("/", handler);
        mHttp.setExecutor(mExecutor);
        mHttps = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 443), 0);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        mHttps.createContext("/", handler);
        mHttps.setExecutor(mExecutor);
        mHttp.start();
        mHttps.start();
    }

    public void stop() {
        if (mHttp != null) {
            mHttp.stop(0);
            mHttp = null;
        }
        if (mHttps != null) {
            mHttps.stop(0);
            mHttps = null;
        }
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }

    // ---- what a test may do or ask ----

    /** The user paid this order (e.g. on the pay page); false for an unknown order number. */
    public boolean markPaid(String order) {
        Order o = mOrders.get(order);
        if (o != null) {
            o.paid = true;
        }
        return o != null;
    }

    boolean hasOrder(String order) {
        return order != null && mOrders.containsKey(order);
    }

    public boolean isPaid(String order) {
        Order o = mOrders.get(order);
        return o != null && o.paid;
    }

    /** Whether the SDK told this server it handled the order's mark (mode=checkmark). */
    public boolean isMarkChecked(String order) {
        Order o = mOrders.get(order);
        return o != null && o.markChecked;
    }

    /** Number of the order placed last, null before any. */
    public String lastOrder() {
        return mLastOrder;
    }

    /** The code drawn on the captcha image sent last, null before any. */
    public String captchaCode() {
        return mLastCaptcha;
    }

    public int youbiBalance(String uid) {
        Integer b = mBalances.get(uid);
        return b != null ? b : mData.optInt("youbi_balance");
    }

    public void setYoubiBalance(String uid, int balance) {
        mBalances.put(uid, balance);
    }

    /** The helper app version the SDK config asks for. */
    int iabAvailableVersion() {
        return mData.optJSONObject("sdk_config").optInt("iab_available_version");
    }

    /**
     * Plays the SMS gateway: a test hands over a message the SDK sent (e.g. from Robolectric's
     * SmsManager). A message to a configured sms_number whose text decodes to
     * union|type|money|order|uid|sign, signed like a console order (an SMS carries only the uid),
     * places that order, unpaid. Returns the order number, or null for a message it refuses.
     */
    public String receiveSms(String to, String text) {
        try {
            String plain = SignUtils.nativeDecode(text);
            String[] f = plain == null ? new String[0] : plain.split("\\|", -1);
            JSONObject type = f.length == 6 ? mData.getJSONObject("pay_config").optJSONObject(f[1]) : null;
            if (type == null || !type.optString("sms_number").equals(to) || !gameUnion().equals(f[0])
                    || !StringUtils.strToMd5(f[0] + f[1] + f[2] + f[3] + f[4]).substring(8, 24).equals(f[5])
                    || mMarks.contains(f[3]) || mOrders.containsKey(f[3])) {
                return null;
            }
            Order o = new Order(f[3], f[3], f[4]);
            mOrders.put(o.number, o);
            mMarks.add(o.mark);
            mLastOrder = o.number;
            return o.number;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- routing ----

    private void route(HttpExchange ex) throws IOException, JSONException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "";
        } else if (host.indexOf(':') >= 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = params(ex);
        String ac = p.containsKey("ac") ? p.get("ac") : "";

        JSONObject answer = null;
        if ((host + path).equals("m.recharge.example/openapi/sdk-config.html")) {
            answer = sdkConfig(p);
        } else if ((host + path).equals("update.example/openapi/check-upgrade.html")) {
            answer = checkUpgrade(p);
        } else if ((host + path).equals("m.recharge.example" + NOTIFY_PATH)) {
            if (ac.equals("paycon")) {
                answer = payConfig(p);
            } else if (ac.equals("captcha")) {
                captcha(ex);
                return;
            } else if (ac.equals("checkcap")) {
                answer = checkCaptcha(ex, p);
            } else if (ac.equals("api")) {
                answer = placeOrder(p, false);
            } else if (ac.equals("offapi")) {
                answer = placeOrder(p, true);
            } else if (ac.equals("display")) {
                answer = onlineInquiry(p);
            } else if (ac.equals("offcall")) {
                answer = consoleInquiry(p);
            } else if (ac.equals("amount")) {
                answer = youbiAmount(p);
            } else if (ac.equals("exchange")) {
                answer = youbiExchange(p);
            }
        } else if ((host + path).equals("m.recharge.example/pay/pay_page.php") && hasOrder(p.get("order"))) {
            payPage(ex, p.get("order"));
            return;
        } else if ((host + path).equals("pay.vendor.example" + NOTIFY_PATH) && ac.equals("offcall")) {
            answer = consoleInquiry(p);
        } else if ((host + path).equals("m.example" + NOTIFY_PATH) && ac.equals("exchange")) {
            answer = youbiExchange(p);
        } else if (path.startsWith("/icon/") && path.endsWith(".png")) {
            int id = StringUtils.str2Int(path.substring(6, path.length() - 4), 0);
            send(ex, 200, "image/png", Png.square(48, 0x404040 + (id * 0x2F1D37 & 0xBFBFBF)));
            return;
        } else if (path.startsWith("/download/") && file(host + path) != null) {
            download(ex, file(host + path));
            return;
        }

        if (answer == null) {
            send(ex, 404, "text/plain", ("no such call: " + host + path + "?ac=" + ac).getBytes("UTF-8"));
        } else {
            send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
        }
    }

    // ---- configs ----

    private JSONObject sdkConfig(Map<String, String> p) throws JSONException {
        String gameKey = p.get("game_key");
        if (!mData.getString("game_key").equals(gameKey)) {
            return new JSONObject().put("code", "87").put("message", "未知的游戏: " + gameKey);
        }
        JSONObject result = new JSONObject(mData.getJSONObject("sdk_config").toString());
        result.put("pay_config", mData.getJSONObject("pay_config"));
        return new JSONObject().put("code", "100").put("message", "success").put("result", result);
    }

    private JSONObject payConfig(Map<String, String> p) throws JSONException {
        if (!gameUnion().equals(p.get("game_union"))) {
            return error("未知的游戏: " + p.get("game_union"));
        }
        return success().put("result", mData.getJSONObject("pay_config"));
    }

    private String gameUnion() throws JSONException {
        return mData.getJSONObject("sdk_config").getString("key");
    }

    // ---- captcha: the image and the check share the session cookie ----

    private void captcha(HttpExchange ex) throws IOException {
        String session = cookie(ex, SESSION_COOKIE);
        if (session == null) {
            session = Long.toHexString(mRandom.nextLong());
            ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        }
        String code = String.format(Locale.US, "%04d", mRandom.nextInt(10000));
        mCaptchas.put(session, code);
        mLastCaptcha = code;
        send(ex, 200, "image/png", Png.digits(code));
    }

    /** A right code lets the next unusual order of that uid through. */
    private JSONObject checkCaptcha(HttpExchange ex, Map<String, String> p) throws JSONException {
        String session = cookie(ex, SESSION_COOKIE);
        String code = session == null ? null : mCaptchas.get(session);
        if (code == null || !code.equals(p.get("captcha"))) {
            return new JSONObject().put("stat", "captcha_error").put("msg", "验证码错误");
        }
        mCaptchas.remove(session);
        mCaptchaPassed.add(nonNull(p.get("uid")));
        return success();
    }

    // ---- orders ----

    /**
     * Online (ac=api) and console (ac=offapi) orders, with the fields PayImpl.orderToRequestParams
     * sends. The answer carries the order number, the uid (console games learn theirs here) and
     * what the channel reads next: WeChat's prepay fields for 85, the pay page url for the others.
     */
    private JSONObject placeOrder(Map<String, String> p, boolean console) throws JSONException {
        JSONObject refused = refuse(p, console);
        if (refused != null) {
            return refused;
        }
        String channel = p.get("channel");
        String uid = console ? consoleUid(p) : p.get("uid");
        Order o = newOrder(p.get("mark"), uid);
        JSONObject answer = success().put("msg", "").put("order", o.number);
        if (!StringUtils.isEmpty(uid)) {
            answer.put("uid", uid);
        }
        if ("85".equals(channel)) {
            JSONObject wechat = mData.getJSONObject("wechat");
            String[][] fields = {
                    {"appid", wechat.getString("appid")},
                    {"noncestr", Long.toHexString(mRandom.nextLong())},
                    {"package", "Sign=WXPay"},
                    {"partnerid", wechat.getString("partnerid")},
                    {"prepayid", "wx" + o.number + Integer.toHexString(mRandom.nextInt())},
                    {"timestamp", String.valueOf(System.currentTimeMillis() / 1000)}};
            StringBuilder plain = new StringBuilder();
            for (String[] f : fields) {
                answer.put(f[0], f[1]);
                plain.append(plain.length() > 0 ? "&" : "").append(f[0]).append('=').append(f[1]);
            }
            answer.put("sign", StringUtils.strToMd5(plain.toString()).toUpperCase(Locale.US));
        } else {
            answer.put("url", "http://m.recharge.example/pay/pay_page.php?order=" + o.number);
        }
        return answer;
    }

    /**
     * The pay page of a web channel (shown in a WebView, which loads nothing under Robolectric):
     * its link is the result url the page reaches once the user is done, which a test hands to
     * the page's WebViewClient.
     */
    private void payPage(HttpExchange ex, String order) throws IOException {
        String back = "http://m.recharge.example" + NOTIFY_PATH + "?ac=display&order=" + order;
        String html = "<html><body><p>订单 " + order + "</p><a href=\"" + back + "\">完成支付</a></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(UTF8));
    }

    /**
     * The checks an order request goes through, in turn: "error" for bad input or a wrong sign,
     * "mark_repeat" for a mark seen before, "request_unusual" for the flagged amount until the
     * uid passed a captcha (one pass clears one order). Null when the order may be placed.
     */
    private JSONObject refuse(Map<String, String> p, boolean console) throws JSONException {
        String channel = p.get("channel"), money = p.get("money"), mark = p.get("mark");
        String uid = p.get("uid"), uname = p.get("uname"), token = p.get("token");
        JSONObject type = channel == null ? null : mData.getJSONObject("pay_config").optJSONObject(channel);
        String sign;
        if (console) {
            sign = StringUtils.strToMd5(p.get("game_union") + channel + money + mark + uid);
        } else {
            String plain = p.get("game_union") + channel + money + mark + uid
                    + StringUtils.URLEncode(nonNull(uname)) + token;
            sign = StringUtils.strToMd5(Base64.getUrlEncoder().encodeToString(plain.getBytes(UTF8)));
        }

        if (!gameUnion().equals(p.get("game_union"))) {
            return error("未知的游戏: " + p.get("game_union"));
        } else if (type == null) {
            return error("不支持的支付方式: " + channel);
        } else if (!StringUtils.checkDigitalString(money) || StringUtils.str2Int(money, 0) <= 0) {
            return error("金额错误: " + money);
        } else if (!console && (StringUtils.isEmpty(uid) || StringUtils.isEmpty(uname)
                || StringUtils.isEmpty(token))) {
            return error("用户未登录");
        } else if (channel.matches("68|7[0-4]") && (StringUtils.isEmpty(p.get("card_serial"))
                || StringUtils.isEmpty(p.get("card_password")))) {
            return error("请输入卡号和密码");
        } else if (type.has("bank") && !("|" + type.getString("bank")).contains("|" + p.get("pay_bank") + ",")) {
            return error("请选择银行");
        } else if (!sign.substring(8, 24).equals(p.get("sign"))) {
            return error("签名错误");
        } else if (!StringUtils.isEmpty(mark) && mMarks.contains(mark)) {
            return new JSONObject().put("stat", "mark_repeat").put("msg", "订单标记重复: " + mark);
        } else if (money.equals(mData.getString("unusual_amount")) && !mCaptchaPassed.remove(nonNull(uid))) {
            return new JSONObject().put("stat", "request_unusual").put("msg", "请输入验证码");
        }
        return null;
    }

    /**
     * A console player is known by the device (its device_id, else its udid): the first order
     * of a device binds it to the uid it gives, or to a new one when it gives none. A device that
     * cannot be told gets no uid.
     */
    private String consoleUid(Map<String, String> p) {
        JSONObject device;
        try {
            device = new JSONObject(nonNull(p.get("device")));
        } catch (JSONException e) {
            device = new JSONObject();
        }
        String key = device.optString("device_id");
        if (StringUtils.isEmpty(key)) {
            key = device.optString("udid");
        }
        String uid = p.get("uid");
        if (StringUtils.isEmpty(key)) {
            return uid;
        }
        synchronized (mConsoleUids) {
            String bound = mConsoleUids.get(key);
            if (bound == null) {
                bound = StringUtils.isEmpty(uid) ? String.valueOf(mUidSeq.incrementAndGet()) : uid;
                mConsoleUids.put(key, bound);
            }
            return bound;
        }
    }

    private Order newOrder(String mark, String uid) {
        String number = String.valueOf(mOrderSeq.incrementAndGet());
        Order o = new Order(number, mark, uid);
        mOrders.put(number, o);
        if (!StringUtils.isEmpty(mark)) {
            mMarks.add(mark);
        }
        mLastOrder = number;
        return o;
    }

    /**
     * The state of an order, asked with its fields (order, uid, channel): order_stat "1" when
     * paid; or asked with sign = encode(porder|uid), answered like consoleInquiry.
     */
    private JSONObject onlineInquiry(Map<String, String> p) throws JSONException {
        if (!p.containsKey("order")) {
            return consoleInquiry(p);
        }
        Order o = mOrders.get(nonNull(p.get("order")));
        if (o == null || !nonNull(o.uid).equals(nonNull(p.get("uid")))) {
            return error("订单不存在: " + p.get("order"));
        }
        JSONObject answer = success().put("order", o.number).put("order_stat", o.paid ? "1" : "0")
                .put("msg", o.paid ? "" : "订单尚未支付");
        if (!StringUtils.isEmpty(o.uid)) {
            answer.put("uid", o.uid);
        }
        return answer;
    }

    /**
     * sign = encode(porder|uid) asks for an order's state; with mode=checkmark, encode(mark|uid)
     * tells that the order of that mark was handled. Both answer encode(key|uid|state), state "1"
     * for a paid order.
     */
    private JSONObject consoleInquiry(Map<String, String> p) throws JSONException {
        String plain = SignUtils.nativeDecode(p.get("sign"));
        int bar = plain == null ? -1 : plain.indexOf('|');
        if (bar < 0) {
            return error("签名无效");
        }
        String key = plain.substring(0, bar), uid = plain.substring(bar + 1);
        Order order = null;
        if ("checkmark".equals(p.get("mode"))) {
            for (Order o : mOrders.values()) {
                if (key.equals(o.mark) && uid.equals(o.uid)) {
                    order = o;
                }
            }
            if (order != null) {
                order.markChecked = true;
            }
        } else {
            order = mOrders.get(key);
            if (order != null && !uid.equals(order.uid)) {
                order = null;
            }
        }
        if (order == null) {
            return error("订单不存在");
        }
        String state = order.paid ? "1" : "0";
        return success().put("sign", SignUtils.nativeEncode(new String[]{key, "|", uid, "|", state}));
    }

    // ---- youbi ----

    private JSONObject youbiAmount(Map<String, String> p) throws JSONException {
        String uid = p.get("uid");
        if (StringUtils.isEmpty(uid) || StringUtils.isEmpty(p.get("token"))) {
            return error("用户未登录");
        }
        if (!gameUnion().equals(p.get("game_union"))) {
            return error("未知的游戏: " + p.get("game_union"));
        }
        return success().put("amount", String.valueOf(youbiBalance(uid)));
    }

    /**
     * An online order paid with youbi (1 youbi a yuan): it passes the order checks, then the
     * balance is debited and the order is paid at once; more than the balance is refused with
     * order_stat "0".
     */
    private JSONObject youbiExchange(Map<String, String> p) throws JSONException {
        JSONObject refused = refuse(p, false);
        if (refused != null) {
            return refused;
        }
        String uid = p.get("uid");
        int money = StringUtils.str2Int(p.get("money"), 0);
        synchronized (mBalances) {
            int balance = youbiBalance(uid);
            if (money > balance) {
                return success().put("order_stat", "0").put("order", "")
                        .put("msg", "优币余额不足，余额 " + balance);
            }
            mBalances.put(uid, balance - money);
        }
        Order o = newOrder(p.get("mark"), uid);
        o.paid = true;
        return success().put("order_stat", "1").put("ordernum", o.number).put("order", o.number)
                .put("msg", "兑换成功");
    }

    // ---- update check and downloads ----

    private JSONObject checkUpgrade(Map<String, String> p) throws JSONException {
        JSONObject update = mData.getJSONObject("update");
        String versionCode = p.get("versioncode");
        if (!StringUtils.checkDigitalString(versionCode)) {
            return new JSONObject().put("code", "87").put("message", "参数错误: versioncode " + versionCode);
        }
        if (StringUtils.isEmpty(p.get("md5File"))) {
            return new JSONObject().put("code", "86").put("message", "检查失败")
                    .put("result", new JSONObject().put("message", "缺少安装包的 md5"));
        }
        if (Integer.parseInt(versionCode) >= update.getInt("version_code")) {
            return new JSONObject().put("code", "101").put("message", "已是最新版本");
        }
        String url = "https://update.example/download/game-" + update.getInt("version_code") + ".apk";
        byte[] apk = file(url.substring("https://".length()));
        JSONObject result = new JSONObject()
                .put("version", update.getString("version"))
                .put("versionCode", update.getInt("version_code"))
                .put("msg", update.getString("message"))
                .put("date", update.getString("date"))
                .put("gameSize", String.format(Locale.US, "%.2f", apk.length / 1048576.0))
                .put("gameSizeByte", apk.length)
                .put("isPatch", false)
                .put("isCompel", update.getBoolean("compel"))
                .put("downloadUrl", url)
                .put("md5", md5(apk));
        return new JSONObject().put("code", "100").put("message", "发现新版本").put("result", result);
    }

    /**
     * The files served: the game's update APK named in the update check and the helper app APK
     * named by the SDK config's iab_download_url. Their bytes are made from the name and the size
     * in the data file, the same every run.
     */
    private byte[] file(String hostPath) {
        byte[] bytes = mFiles.get(hostPath);
        if (bytes == null) {
            try {
                JSONObject update = mData.getJSONObject("update");
                String helper = mData.getJSONObject("sdk_config").getString("iab_download_url");
                int size;
                if (hostPath.equals("update.example/download/game-" + update.getInt("version_code") + ".apk")) {
                    size = update.getInt("apk_bytes");
                } else if (helper.endsWith("//" + hostPath)) {
                    size = mData.getJSONObject("helper_app").getInt("apk_bytes");
                } else {
                    return null;
                }
                bytes = new byte[size];
                new Random(hostPath.hashCode()).nextBytes(bytes);
                mFiles.put(hostPath, bytes);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return bytes;
    }

    /** Serves the whole file, or its tail for "Range: bytes=N-". */
    private void download(HttpExchange ex, byte[] bytes) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = StringUtils.str2Int(range.substring(6, range.length() - 1), 0);
        }
        if (from > 0 && from < bytes.length) {
            ex.getResponseHeaders().add("Content-Range",
                    "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            byte[] tail = new byte[bytes.length - from];
            System.arraycopy(bytes, from, tail, 0, tail.length);
            send(ex, 206, "application/vnd.android.package-archive", tail);
        } else {
            send(ex, 200, "application/vnd.android.package-archive", bytes);
        }
    }

    // ---- plumbing ----

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("stat", "success");
    }

    private static JSONObject error(String msg) throws JSONException {
        return new JSONObject().put("stat", "error").put("msg", msg);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /** Query and form body (UTF-8, URL-encoded) together; the body wins on a clash. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equals(ex.getRequestMethod())) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body.toByteArray(), "UTF-8"), p);
            }
        }
        return p;
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.<String>emptyList())) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // No kept-alive connections: a test's server is gone when the next test starts its own.
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject readData() {
        try {
            InputStream in = StubServer.class.getResourceAsStream("/config.json");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                bos.write(buf, 0, n);
            }
            in.close();
            return new JSONObject(new String(bos.toByteArray(), "UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read stubs/config.json", e);
        }
    }

    /**
     * The https side uses the key pair of the build's key store, with the TLS of the running
     * provider list (under Robolectric, Conscrypt's: the JDK's own TLS fails there).
     */
    private static SSLContext sslContext() throws IOException {
        try {
            char[] password = System.getProperty("stub.password").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"));
            try {
                ks.load(in, password);
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot set up the stand-in's TLS key pair", e);
        }
    }
}
