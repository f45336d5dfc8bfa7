package cn.m4399.recharge.provider.db;

import cn.m4399.recharge.model.order.InnerOrder;

/**
 * 刷新本地订单状态的回调，均在主线程调用。
 */
public interface OnDBTransactionListenr {
    /**
     * Called on the main thread exactly once per update, ahead of the other two callbacks.
     */
    void onTrnasactionStart();

    /**
     * @param order 状态已改变的订单
     */
    void onTrnasaction(InnerOrder order);

    /**
     * @param num 状态已改变的订单数
     */
    void onTrnasactionFinished(int num);
}
