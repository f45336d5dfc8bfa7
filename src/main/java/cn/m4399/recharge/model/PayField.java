package cn.m4399.recharge.model;

import org.json.JSONObject;

/**
 * 支付方式的配置字段：前六项来自服务器的支付配置，其余由本地 m4399_rec_paytype.xml 填充。
 */
public class PayField {

    /** "0" 维护，"1" 正常 */
    public String stat;
    public String mtStartTime;
    public String mtEndTime;
    /** 允许的金额，逗号与横线分隔，例如 "10,50-100" */
    public String sdkAllowMoney;
    /** 推荐金额，逗号分隔 */
    public String sdkHandMoney;
    public String intro;

    public String shortName;
    public String unit;
    public String title;
    public String insLink;
    public String insTitle;
    public String telNum;

    /**
     * Every field stays null until it is filled in.
     */
    public PayField() {
    }

    /**
     * @param config the server config object of one pay type
     */
    public PayField(JSONObject config) {
        // optString gives "" for a missing key, so server fields are never null here. The local
        // fields stay null until filled.
        stat = config.optString("stat");
        mtStartTime = config.optString("mt_start_time");
        mtEndTime = config.optString("mt_end_time");
        sdkAllowMoney = config.optString("sdk_allow_money");
        sdkHandMoney = config.optString("sdk_hand_money");
        intro = config.optString("intro");
    }

    @Override
    public String toString() {
        return "PayField: [" + stat + ", " + mtStartTime + ", " + mtEndTime + ", "
                + sdkAllowMoney + ", " + sdkHandMoney + ", " + shortName + ", " + unit + "]";
    }
}
