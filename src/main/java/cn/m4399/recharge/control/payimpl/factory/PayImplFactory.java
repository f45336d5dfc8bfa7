package cn.m4399.recharge.control.payimpl.factory;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.payimpl.PayImplCreator;
import cn.m4399.recharge.control.payimpl.SmsPayImpl;
import cn.m4399.recharge.control.payimpl.TenPayImpl;
import cn.m4399.recharge.control.payimpl.WxPayImpl;
import cn.m4399.recharge.control.payimpl.WyPayImpl;
import cn.m4399.recharge.control.payimpl.YoubiImpl;
import cn.m4399.recharge.control.payimpl.abs.PayImpl;
import cn.m4399.recharge.provider.PayCONST;

/**
 * 按支付方式 id 创建支付实现。
 */
public class PayImplFactory {

    /**
     * @return null for an id that has no pay implementation
     */
    public static PayImpl createPayImpl(FragmentActivity fragActivity, int payId) {
        PayImplCreator creator = getCreator(payId);
        // Callers must handle null for an unknown id.
        return creator == null ? null : creator.create(fragActivity, payId);
    }

    private static PayImplCreator getCreator(int payId) {
        PayImplCreator creator = null;

        // Checked first, so an id that is in MCARD_SET and also in SMS_SET goes to web payment.
        if (payId == 69 || payId == 70 || payId == 71 || payId == 68
                || PayCONST.MCARD_SET.contains(payId)) {
            // 网页支付、单卡、多卡（68 为多卡页面的后备类型）
            creator = new TenPayImpl.TenPayImplCreator();
        } else if (payId == 710) {
            creator = new WyPayImpl.WyPayImplCreator();
        } else if (payId == 85) {
            creator = new WxPayImpl.WxPayImplCreator();
        } else if (payId == 86) {
            creator = new YoubiImpl.YoubiImplCreator();
        } else if (PayCONST.SMS_SET.contains(payId)
                || (payId == PayCONST.SMS_EXTENTION && payId != -1)) {
            // Reached for SMS_SET ids, and for SMS_EXTENTION unless it is -1. So -1 never maps to
            // SMS payment.
            creator = new SmsPayImpl.SmsPayImplCreator();
        }

        return creator;
    }
}
