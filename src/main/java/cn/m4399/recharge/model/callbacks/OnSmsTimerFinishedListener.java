/*
 * Callback that receives the pay result once an SMS timer finishes.
 */
package cn.m4399.recharge.model.callbacks;

import cn.m4399.recharge.model.PayResult;

public interface OnSmsTimerFinishedListener {
    void onSmsTimerFinished(PayResult result);
}
