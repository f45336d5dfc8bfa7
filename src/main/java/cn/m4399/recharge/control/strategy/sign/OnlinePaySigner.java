package cn.m4399.recharge.control.strategy.sign;

import cn.m4399.recharge.model.order.PayOrder;

/**
 * Signer of online games, whose orders carry token, uname, uid and server.
 */
public class OnlinePaySigner extends PaySigner {

    /**
     * Online games bring their own mark, so none is made here.
     */
    @Override
    public String generateMark(String uid, String uuid) {
        // Returns "", so any mark comes from the order itself.
        return "";
    }

    @Override
    public String sign(String payType, PayOrder order) {
        // The order's own encoding serves as the signature.
        return order.encode(payType);
    }
}
