package cn.m4399.recharge.control.strategy.subject;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.PayCurrency;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * Makes the subject (goods name) shown for an amount.
 */
public class SubjectAssembler {

    public interface SubjectStrategy {
        /**
         * The subject for the given money, e.g. "1000金币" for 10 at rate 100.
         */
        String assembleSubject(String money);
    }

    public static SubjectStrategy newStrategy() {
        return new SubjectStrategy() {
            @Override
            public String assembleSubject(String money) {
                // A subject given with the order wins; otherwise the game currency is counted.
                String subject = PayOrder.getOrder().getSubject();
                if (!StringUtils.isEmpty(subject)) {
                    return subject;
                }

                PayCurrency currency = RechargeSettings.getSettings().getGameCurrency();
                if (currency == null) {
                    // Without a game currency the money itself is the subject, e.g. "10".
                    return money;
                }
                // Unparsable money counts as 0, so "abc" gives "0" plus the currency name. "10" at
                // rate 100 gives 1000.
                int amount = StringUtils.str2Int(money, 0) * currency.getRate();
                return amount + currency.getName();
            }
        };
    }
}
