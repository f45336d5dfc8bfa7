package cn.m4399.recharge.control.strategy.checkinput;

import cn.m4399.recharge.model.order.CardOrder;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * Checks what the user typed: the amount while it is being typed, and the whole order before it
 * is paid.
 */
public class LinearInputChecker {
    /** 1 到 99999 的整数，不以 0 开头 */
    private static final String SUM_PATTERN = "[1-9][0-9]{0,4}";

    /**
     * Whether a typed amount is acceptable: digits only, no leading 0, at most 5 digits.
     */
    public boolean checkSum(String money) {
        // The pattern must match the whole string. "99999" passes, while "0", "012" and "100000"
        // fail. null is refused instead of throwing.
        return money != null && money.matches(SUM_PATTERN);
    }

    /**
     * @return null when the order can be paid, otherwise the error text to show
     */
    public String checkOrder(PayOrder order) {
        String money = order.getMoney();
        // Unparsable money reads as 0 and is refused. This check sets no upper limit on the
        // amount.
        if (!StringUtils.checkDigitalString(money) || StringUtils.str2Int(money, 0) <= 0) {
            return FtnnRes.RStringStr("m4399_rec_input_money_error");
        }

        if (order instanceof CardOrder) {
            CardOrder cardOrder = (CardOrder) order;
            // The serial is checked before the password, so only the first empty field is
            // reported.
            if (StringUtils.isEmpty(cardOrder.getCardSerial())) {
                return FtnnRes.RStringStr("m4399_rec_input_serial_empty");
            }
            if (StringUtils.isEmpty(cardOrder.getCardPsword())) {
                return FtnnRes.RStringStr("m4399_rec_input_password_empty");
            }
        }
        return null;
    }
}
