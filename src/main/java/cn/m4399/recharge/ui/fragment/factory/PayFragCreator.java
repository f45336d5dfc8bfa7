package cn.m4399.recharge.ui.fragment.factory;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.provider.PayTypeVector;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.MultiCardMissFragment;
import cn.m4399.recharge.ui.fragment.concrete.NormalSupFragment;
import cn.m4399.recharge.ui.fragment.concrete.NormalUnsupFragment;
import cn.m4399.recharge.ui.fragment.concrete.SingleCardHitFragment;
import cn.m4399.recharge.ui.fragment.concrete.SingleCardMissFragment;
import cn.m4399.recharge.ui.fragment.concrete.SmsHitFragment;
import cn.m4399.recharge.ui.fragment.concrete.SmsMissFragment;
import cn.m4399.recharge.ui.fragment.concrete.WySupFragment;
import cn.m4399.recharge.ui.fragment.concrete.WyUnsupFragment;
import cn.m4399.recharge.ui.fragment.concrete.YbSupFragment;
import cn.m4399.recharge.ui.fragment.concrete.YbUnsupFragment;

/**
 * 按支付方式 id 创建其页面。订单金额是该方式允许的金额时（hit），页面直接支付该金额；否则页面让用户
 * 选择或输入金额（sup / miss）。
 */
public class PayFragCreator {

    /**
     * @return null for an id with no pay type or no page
     */
    public static TypeFragment create(int payId, FragmentActivity activity) {
        // An unknown id returns null before the order amount is read.
        PayType payType = PayTypeVector.getPayType(payId);
        if (payType == null) {
            return null;
        }

        // PayOrder.getOrder() must already hold the current order, because its amount decides
        // between the fixed-amount page and the page that picks an amount.
        boolean hit = payType.isHit(PayOrder.getOrder().getMoney());
        TypeFragment frag = null;

        if (payId == 69 || payId == 85) {
            // 网页支付、微信
            frag = hit ? new NormalUnsupFragment() : new NormalSupFragment();
        } else if (payId == 710) {
            frag = hit ? new WyUnsupFragment() : new WySupFragment();
        } else if (payId == 86) {
            frag = hit ? new YbUnsupFragment() : new YbSupFragment();
        } else if (payId == 70 || payId == 71) {
            frag = hit ? new SingleCardHitFragment() : new SingleCardMissFragment();
        } else if (payId == 68 || PayCONST.MCARD_SET.contains(payId)) {
            // 多卡页面自己选出适合金额的卡
            frag = new MultiCardMissFragment();
        } else if (PayCONST.SMS_SET.contains(payId) || payId == PayCONST.SMS_EXTENTION) {
            // SMS_EXTENTION is read on every call, so changing it changes which id gets an SMS
            // page.
            frag = hit ? new SmsHitFragment() : new SmsMissFragment();
        }

        // Ids that match no branch, such as 67, get null even when a pay type exists for them.
        return frag;
    }
}
