package cn.m4399.recharge.model;

import cn.m4399.recharge.provider.PayTypeVector;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页面上的一个支付图标，可对应多种支付方式（subtype）。
 */
public class PayIco {

    public String name;
    public String iconUrl;
    /** 维护时显示的消息 */
    public String shutdown;
    /** 是否为短信支付图标 */
    public boolean isSmsType;
    /** 对应的支付方式 id，按配置中的顺序 */
    public List<Integer> subtype;

    public PayIco(String name, String iconUrl, String shutdown) {
        this.name = name;
        this.iconUrl = iconUrl;
        this.shutdown = shutdown;
        // An icon with no pay types is never in maintenance.
        subtype = new ArrayList<Integer>();
    }

    /**
     * 所有可见的支付方式都在维护中时为 true；没有可见的支付方式时为 false。
     */
    public boolean inMaintenance() {
        boolean hasVisible = false;
        for (Integer dId : subtype) {
            PayType payType = PayTypeVector.getPayType(dId);
            // Unknown ids and hidden pay types are skipped.
            if (payType != null && payType.visible) {
                if (!payType.inMaintenance()) {
                    // One visible pay type outside maintenance is enough for false.
                    return false;
                }
                hasVisible = true;
            }
        }
        return hasVisible;
    }

    @Override
    public String toString() {
        return "PayIco: [" + name + ", " + iconUrl + ", " + subtype + ", " + isSmsType + "]";
    }
}
