package cn.m4399.recharge.control.strategy.sign;

import cn.m4399.recharge.model.order.PayOrder;

/**
 * Signer of online games, whose orders carry token, uname, uid and server.
 */
public class OnlinePaySigner implements PaySigner {

    /**
     * Online games bring their own mark, so none is made here.
     */
    @Override
    public String generateMark(String uid, String uuid) {
        return "";
    }

    @Override
    public String sign(String payType, PayOrder order) {
        return order.encode(payType);
    }

    @Override
    public String sign(String[] requestInfo) {
        return SignUtils.signInfo(requestInfo);
    }

    @Override
    public boolean validate(String[] respInfo, String sign) {
        return sign(respInfo).equals(sign);
    }
}
