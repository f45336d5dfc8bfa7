/*
 * Holds one payment channel's id and its server-sent field data. It answers whether the channel is
 * under maintenance and whether an amount fits its allowed money list. Every check reads payField,
 * so payField must be set, as the PayField constructor does, before inMaintenance, isHit or
 * inRange is called.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.utils.common.FtnnTimeUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * Define pay type, which will be used to pay. {@link #visible} is a flag to
 * make this type visible or invisible.
 */
public class PayType {

    protected final static String TAG = "PayType";
    private static final String STAT_MT = "0";
    private static final String STAT_NORMAL = "1";

    public String tId;
    public int dId;
    public boolean visible;
    public PayField payField;

    public PayType() {
        visible = true;
    }

    public PayType(String id, PayField payField) {
        tId = id;
        // Numeric form of the id, with -1 passed to str2Int as the fallback when tId does not
        // parse.
        dId = StringUtils.str2Int(tId, -1);
        visible = true;
        this.payField = payField;
    }

    public PayType(String id, JSONObject channelsJson) {
    }

    public void setVisibility(boolean isVisible) {
        visible = isVisible;
    }

    public boolean inMaintenance() {
        boolean isMt = false;
        // Status "1", and any status other than "0", both mean not in maintenance; only "0"
        // consults the window.
        if (STAT_NORMAL.equals(payField.stat)) {
            isMt = false;
        } else if (STAT_MT.equals(payField.stat)) {
            boolean hasStTime = !StringUtils.isEmpty(payField.mtStartTime);
            boolean hasEndTime = !StringUtils.isEmpty(payField.mtEndTime);
            // With both times set, maintenance holds only while now lies between them; with just a
            // start time, it holds from the start onward.
            if (hasStTime && hasEndTime) {
                isMt = FtnnTimeUtils.between(payField.mtStartTime,
                        payField.mtEndTime);
            } else if (hasStTime && !hasEndTime) {
                isMt = FtnnTimeUtils.after(payField.mtStartTime);
            } else {
                // no start time: not in maintenance
                isMt = false;
            }
        }

        return isMt;
    }

    public boolean isHit(String money) {
        return StringUtils.match(money, payField.sdkAllowMoney);
    }

    public boolean inRange(String je) {
        boolean isInRage = false;
        if (null != payField.sdkAllowMoney) {
            int max = -1;
            // Splits on commas and dashes alike, so "10,20-50" yields 10, 20 and 50, and the
            // largest, 50, becomes the cap; the fallback passed to str2Int for parts that do not
            // parse is 0.
            String[] jes = payField.sdkAllowMoney.split(",|-");
            for (int i = jes.length; i > 0; i--) {
                int mJe = StringUtils.str2Int(jes[i - 1], 0);
                if (max <= mJe) {
                    max = mJe;
                }
            }

            // Only the upper bound is checked: with a cap of 50, "30" passes and "60" fails; a
            // null money list yields false.
            isInRage = StringUtils.str2Int(je, 0) <= max;
        }
        return isInRage;
    }

    @Override
    public String toString() {
        return "PayType: [" + dId + ", " + tId + ", " + visible + ", "
                + payField + "]";
    }
}
