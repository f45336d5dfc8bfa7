/*
 * Holds the order a payment is being made for: the user, the signer used for requests, and the
 * mark, amount, subject and extra text. One static instance is shared; getOrder creates it lazily,
 * and every create overload writes into that shared instance and returns it, whatever object it is
 * called on. The create overloads choose between two paths. One is a full user with token, name,
 * uid and server, signed by OnlinePaySigner. The other is a uid-only user signed by
 * ConsolePaySigner, with a mark generated from the uid and a device-derived UUID. The order is
 * then turned into InnerOrder or RechargeOrder records, signed, or hashed into a short code by
 * encode.
 */
package cn.m4399.recharge.model.order;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.strategy.sign.ConsolePaySigner;
import cn.m4399.recharge.control.strategy.sign.OnlinePaySigner;
import cn.m4399.recharge.control.strategy.sign.PaySigner;
import cn.m4399.recharge.model.order.usertype.User;
import cn.m4399.recharge.provider.PayContext;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.UUID;

/**
 * It describe a order class. Such as token, uid, money and subject of the order.
 */
public class PayOrder {

    protected final static String TAG = "Order";
    /**
     * Shared order behind getOrder and all create overloads.
     */
    private static PayOrder sOrder;
    protected User user;
    protected PaySigner signer;
    protected String mark;
    protected String money;
    protected String subject;
    protected String extra;

    /**
     * Until a create call replaces them, the shared order carries these literal texts as money and
     * subject, and an empty mark.
     */
    protected PayOrder() {
        mark = "";
        money = "(money)";
        subject = "(subject)";
    }

    protected PayOrder(User user, PaySigner signer, String mark, String money, String subject,
                       String extra) {
        this.user = user;
        this.signer = signer;
        this.extra = extra;
        this.mark = mark;
        this.money = money;
        this.subject = subject;
    }

    public InnerOrder toInnerOrder(String ctype, String porder) {
        String gname = RechargeSettings.getSettings().getGameName();
        String gunion = RechargeSettings.getSettings().getGameUnion();
        // Name and server are left empty and the state starts as PROCESSING; user must already be
        // set by a create call.
        return new InnerOrder(user.getUid(), "", gname, gunion, "", ctype, mark, money, subject,
                porder, PayState.PROCESSING.getId());
    }

    public InnerOrder toInnerOrder(int ctype, String porder) {
        return toInnerOrder(String.valueOf(ctype), porder);
    }

    public static PayOrder getOrder() {
        if (sOrder == null) {
            sOrder = new PayOrder();
        }

        return sOrder;
    }

    /**
     * Online path; extra is not touched here, so it keeps whatever the shared order last held.
     */
    public PayOrder create(String token, String uname, String uid, String server, String mark,
                           String money, String subject) {
        if (sOrder == null) {
            sOrder = new PayOrder();
        }

        sOrder.user = User.newInstance(token, uname, uid, server);
        sOrder.signer = new OnlinePaySigner();
        sOrder.mark = mark;
        sOrder.money = money;
        sOrder.subject = subject;

        return sOrder;
    }

    /**
     * Console path; the signer builds the mark from the uid and the device UUID, which is empty
     * when no telephony service exists.
     */
    public PayOrder create(String uid, String money, String subject) {
        if (sOrder == null) {
            sOrder = new PayOrder();
        }

        sOrder.user = User.newInstance(uid);
        sOrder.signer = new ConsolePaySigner();
        sOrder.mark = sOrder.signer.generateMark(uid, getUUID());
        sOrder.money = money;
        sOrder.subject = subject;

        return sOrder;
    }

    /*
     * Generate order from the given parameters.
     */
    public PayOrder create(HashMap<String, String> params) {
        if (sOrder == null) {
            sOrder = new PayOrder();
        }

        boolean isConsoleGame = RechargeSettings.getSettings().isConsoleGame();

        String token = params.get("token");
        String uname = params.get("uname");
        String uid = params.get("uid");
        String server = params.get("server");

        // A console game needs only uid; otherwise token, uname, uid and server are all required.
        // Any other combination, including a console game without uid, throws
        // IllegalArgumentException.
        if (isConsoleGame || token == null || uname == null || uid == null || server == null) {
            if (isConsoleGame && uid != null) {
                sOrder.user = User.newInstance(uid);
                sOrder.signer = new ConsolePaySigner();
                sOrder.mark = signer.generateMark(uid, getUUID());
            } else {
                throw new IllegalArgumentException(
                        "Sorry, you must provide 'uid' to create User at least.");
            }

        } else {
            sOrder.user = User.newInstance(token, uname, uid, server);
            sOrder.signer = new OnlinePaySigner();
            sOrder.mark = params.get("mark");

        }

        // The amount is read from the "je" key, not "money"; a key that is absent leaves the field
        // null.
        sOrder.money = params.get("je");
        sOrder.subject = params.get("subject");
        sOrder.extra = params.get("extra");

        return sOrder;
    }

    public RechargeOrder toRechargeOrder() {
        return new RechargeOrder(null, null, getMoney(), getSubject());
    }

    public RechargeOrder toRechargeOrder(String payChannel, String orderId) {
        return new RechargeOrder(payChannel, orderId, getMoney(), getSubject());
    }

    public RechargeOrder toRechargeOrder(int payChannel, String orderId) {
        return new RechargeOrder(String.valueOf(payChannel), orderId, getMoney(), getSubject());
    }

    /**
     * Logs and returns null when no signer is set, as after the protected no-argument constructor.
     */
    public String sign(String payType) {
        String signedString = null;
        if (signer == null) {
            FtnnLog.e(TAG, "Order signer is null!");

        } else {
            FtnnLog.v(TAG, "Sign order: " + payType + ", " + toString());
            signedString = signer.sign(payType, this);
        }

        return signedString;
    }

    public String sign(String[] requestInfo) {
        String signedString = null;
        if (signer == null) {
            FtnnLog.e(TAG, "Order signer is null!");
        } else {
            signedString = signer.sign(requestInfo);
        }

        return signedString;
    }

    /**
     * Unlike sign, this calls the signer without a null check, so a create call must have set it.
     */
    public boolean validate(String[] respInfo, String sign) {
        return signer.validate(respInfo, sign);
    }

    @Override
    public PayOrder clone() {
        return new PayOrder(user, sOrder.signer, sOrder.mark, money, subject, extra);
    }

    public String getToken() {
        return user.getToken();
    }

    public String getUname() {
        return user.getUname();
    }

    /**
     * The only user getter here that tolerates a missing user; it returns an empty string.
     */
    public String getUid() {
        return user != null ? user.getUid() : "";
    }

    public void setUid(String uid) {
        user.setUid(uid);
    }

    public String getServer() {
        return user.getServer();
    }

    public String getMark() {
        return mark;
    }

    public String getMoney() {
        return money;
    }

    public int getIntMoney() {
        return StringUtils.str2Int(money, -1);
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Builds a 16-character code in four steps. First the user name is URL-encoded as UTF-8,
     * keeping the raw name if that fails. Then game union, pay type, money, mark, uid, that name
     * and token are joined with no separators and Base64-encoded, URL-safe and without line
     * breaks. Last, the MD5 string is taken and characters 8 to 23 are kept.
     */
    public String encode(String payType) {
        String encodeUname = user.getUname();
        try {
            encodeUname = URLEncoder.encode(user.getUname(), "UTF-8");

        } catch (UnsupportedEncodingException e) {
            FtnnLog.e("", "URLEncode use name failed: " + e.getMessage());
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(RechargeSettings.getSettings().getGameUnion())
                .append(payType)
                .append(money)
                .append(mark)
                .append(user.getUid())
                .append(encodeUname)
                .append(user.getToken());
        // getBytes uses the platform default charset, so the bytes for non-ASCII text depend on
        // it.
        String base64String = Base64.encodeToString(
                buffer.toString().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        return StringUtils.strToMd5(base64String).substring(8, 24);
    }

    /**
     * Builds a device UUID whose high 64 bits are the Android ID's hash; its low 64 bits OR the
     * device id hash, shifted left 32, with the SIM serial hash. A null value becomes the text
     * "null" through string concatenation before hashing.
     */
    private String getUUID() {
        Context applicationContext = PayContext.getAppContext();
        final TelephonyManager tm = (TelephonyManager) applicationContext
                .getSystemService(Context.TELEPHONY_SERVICE);

        if (null == tm) {
            return "";
        }

        final String tmDevice, androidId, tmSerial;
        tmDevice = "" + tm.getDeviceId();
        androidId = ""
                + Settings.Secure.getString(applicationContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        tmSerial = "" + tm.getSimSerialNumber();

        UUID deviceUuid = new UUID((long) androidId.hashCode(), ((long) tmDevice.hashCode() << 32)
                | tmSerial.hashCode());
        return deviceUuid.toString();
    }

    @Override
    public String toString() {
        return "Order: [" + user + ", " + mark + ", " + money + ", " + subject + "]";
    }
}
