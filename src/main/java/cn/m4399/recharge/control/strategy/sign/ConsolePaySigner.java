package cn.m4399.recharge.control.strategy.sign;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * Signer of console games, whose orders carry only the uid.
 */
public class ConsolePaySigner extends PaySigner {

    @Override
    public String generateMark(String uid, String uuid) {
        // substring(8, 24) keeps 16 characters of the digest. The current time makes each call
        // give a new mark for the same uid.
        return StringUtils.strToMd5(uid + uuid + System.currentTimeMillis()).substring(8, 24);
    }

    @Override
    public String sign(String payType, PayOrder order) {
        // Field order is part of the signature: union, pay type, money, mark, uid.
        String plain = RechargeSettings.getSettings().getGameUnion() + payType
                + order.getMoney() + order.getMark() + order.getUid();
        return StringUtils.strToMd5(plain).substring(8, 24);
    }
}
