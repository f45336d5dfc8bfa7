package cn.m4399.recharge.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import cn.m4399.recharge.provider.PayContext;

/**
 * 一次支付的结果，经 Bundle（"pay_result"）交给结果页面。消息为空时按结果码从字符串资源
 * "m4399_rec_result_" + code 取得。
 */
public class PayResult implements Parcelable {

    /**
     * success() is true only for this code; every other code, MarkRepeat and UserCancelled
     * included, counts as a failure.
     */
    private static final int SUCCESS = 9000;

    /** 平台已存在同样的订单 */
    public static final PayResult MarkRepeat = new PayResult(-1, 5006, null, null, null);
    /** 用户取消 */
    public static final PayResult UserCancelled = new PayResult(-1, 6001, null, null, null);

    private int payId;
    private int code;
    private String msg;
    private String order;
    private String warmTips;

    public PayResult(int payId, int code, String msg, String order, String warmTips) {
        this.payId = payId;
        this.code = code;
        this.msg = msg;
        this.order = order;
        this.warmTips = warmTips;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, so change both together.
     */
    private PayResult(Parcel in) {
        payId = in.readInt();
        code = in.readInt();
        msg = in.readString();
        order = in.readString();
        warmTips = in.readString();
    }

    public boolean success() {
        return code == SUCCESS;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        // A null message is looked up at each call through the application context, so
        // PayContext.load must have run first.
        if (msg == null) {
            return getCodeMsgs(PayContext.getAppContext(), code);
        }
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getWarmTips() {
        return warmTips;
    }

    /**
     * @return 订单号
     */
    public String getEorder() {
        return order;
    }

    /**
     * 结果码对应的消息；没有对应资源时使用 m4399_rec_result_unknown。
     */
    public static String getCodeMsgs(Context context, int code) {
        // For example, code 6001 looks up the string "m4399_rec_result_6001". getIdentifier
        // returns 0 when no such string exists, which falls through to the unknown message.
        int resId = context.getResources().getIdentifier("m4399_rec_result_" + code, "string",
                context.getPackageName());
        if (resId == 0) {
            resId = context.getResources().getIdentifier("m4399_rec_result_unknown", "string",
                    context.getPackageName());
        }
        return context.getString(resId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the order the Parcel constructor reads in.
        dest.writeInt(payId);
        dest.writeInt(code);
        dest.writeString(msg);
        dest.writeString(order);
        dest.writeString(warmTips);
    }

    public static final Parcelable.Creator<PayResult> CREATOR = new Parcelable.Creator<PayResult>() {
        @Override
        public PayResult createFromParcel(Parcel in) {
            return new PayResult(in);
        }

        @Override
        public PayResult[] newArray(int size) {
            return new PayResult[size];
        }
    };

    @Override
    public String toString() {
        return "PayResult: [" + payId + ", " + code + ", " + msg + ", " + order + ", " + warmTips
                + "]";
    }
}
