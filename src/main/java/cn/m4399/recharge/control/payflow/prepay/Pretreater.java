package cn.m4399.recharge.control.payflow.prepay;

import android.content.Context;

/**
 * 支付流程开始前的准备，在打开充值页面之前完成。
 */
public interface Pretreater {
    /**
     * Runs before the recharge page opens; the implementations here do not use the context.
     */
    void preprocess(Context context);
}
