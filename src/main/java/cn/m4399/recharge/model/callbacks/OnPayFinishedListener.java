package cn.m4399.recharge.model.callbacks;

import cn.m4399.recharge.RechargeOrder;

/**
 * 与游戏交互的支付回调。
 */
public interface OnPayFinishedListener {
    /**
     * 支付流程结束。
     *
     * @param isProcessOK 流程是否成功
     * @param statusCode  结果码
     * @param msg         结果消息
     * @param order       订单信息
     */
    void onPayFinished(boolean isProcessOK, int statusCode, String msg, RechargeOrder order);

    /**
     * 通知游戏发放物品。
     *
     * @return 是否已发货
     */
    boolean notifyDeliverGoods(boolean isPaySucceeded, RechargeOrder order);
}
