package cn.m4399.recharge.control.strategy.sign;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * Signs orders and requests for one kind of game (online or console). Request and response
 * fields are signed alike for both kinds.
 */
public abstract class PaySigner {

    /**
     * The order mark made from uid and a device-derived UUID.
     */
    public abstract String generateMark(String uid, String uuid);

    /**
     * Signature of the order for the given pay type.
     */
    public abstract String sign(String payType, PayOrder order);

    /**
     * Signature of the request fields, in the given order: MD5 of the fields joined with the
     * game key appended.
     */
    public String sign(String[] requestInfo) {
        StringBuilder sb = new StringBuilder();
        // Fields are joined in array order with no separator, so the same fields in another order
        // sign differently.
        for (String field : requestInfo) {
            sb.append(field);
        }
        String gameKey = RechargeSettings.getSettings().getGameKey();
        // A null game key counts as empty.
        sb.append(gameKey == null ? "" : gameKey);
        return StringUtils.strToMd5(sb.toString());
    }

    /**
     * Whether sign is the signature of the response fields.
     */
    public boolean validate(String[] respInfo, String sign) {
        // The comparison is an exact, case-sensitive string match.
        return sign(respInfo).equals(sign);
    }
}
