package cn.m4399.recharge.control.strategy.sign;

import cn.m4399.recharge.model.order.PayOrder;

/**
 * Signs orders and requests for one kind of game (online or console).
 */
public interface PaySigner {

    /**
     * The order mark made from uid and a device-derived UUID.
     */
    String generateMark(String uid, String uuid);

    /**
     * Signature of the order for the given pay type.
     */
    String sign(String payType, PayOrder order);

    /**
     * Signature of the request fields, in the given order.
     */
    String sign(String[] requestInfo);

    /**
     * Whether sign is the signature of the response fields.
     */
    boolean validate(String[] respInfo, String sign);
}
