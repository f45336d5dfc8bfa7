package cn.m4399.recharge.control.payimpl;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.payimpl.abs.PayImpl;

/**
 * 创建某一支付方式的实现。
 */
public interface PayImplCreator {
    /**
     * id is the pay type the implementation is built for.
     */
    PayImpl create(FragmentActivity fragActivity, int id);
}
