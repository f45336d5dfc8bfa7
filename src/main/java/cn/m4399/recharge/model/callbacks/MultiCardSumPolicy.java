/*
 * Callback that decides whether a pay type accepts the selected sum.
 */
package cn.m4399.recharge.model.callbacks;

import cn.m4399.recharge.model.PayType;

/**
 * Check sum limit
 */
public interface MultiCardSumPolicy {
    public boolean matchable(PayType payType, String selectedSum);

}
