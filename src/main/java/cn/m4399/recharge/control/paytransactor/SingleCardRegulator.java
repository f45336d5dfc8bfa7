package cn.m4399.recharge.control.paytransactor;

import android.view.View;
import android.widget.EditText;

import cn.m4399.recharge.model.order.CardOrder;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 单卡页面：把用户输入的卡号（serial）和密码（passwd）与订单合成卡类订单，由支付实现检查后下单。
 */
public class SingleCardRegulator {

    public PayOrder regulateOrder(PayOrder order, View rootView) {
        String serial = null;
        String psword = null;

        // A missing field leaves its value null. The order is still made, and checking is left to
        // the pay implementation.
        EditText serialEditText = (EditText) rootView.findViewById(FtnnRes.RId("serial"));
        if (serialEditText != null) {
            serial = serialEditText.getText().toString();
        }
        EditText passwdEditText = (EditText) rootView.findViewById(FtnnRes.RId("passwd"));
        if (passwdEditText != null) {
            psword = passwdEditText.getText().toString();
        }

        // Card number and password are taken as typed, not trimmed.
        return new CardOrder(order, serial, psword);
    }
}
