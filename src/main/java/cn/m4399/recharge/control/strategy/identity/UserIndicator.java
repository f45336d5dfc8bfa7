package cn.m4399.recharge.control.strategy.identity;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.PayIdentity;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * Makes the identity of the current order: online games show the role name, console games have
 * none.
 */
public class UserIndicator {

    public static PayIdentity newIndicator() {
        // Console games never show an identity, whatever the order holds.
        if (RechargeSettings.getSettings().isConsoleGame()) {
            return new PayIdentity() {
                @Override
                public boolean hasIdentity() {
                    return false;
                }

                @Override
                public String assemble() {
                    return "";
                }
            };
        }

        // 角色名取自当前订单
        final String uname = PayOrder.getOrder().getUname();
        return new PayIdentity() {
            @Override
            public boolean hasIdentity() {
                // An online game with no role name shows no identity line.
                return !StringUtils.isEmpty(uname);
            }

            @Override
            public String assemble() {
                return String.format(FtnnRes.RStringStr("m4399_rec_role_info"), uname);
            }
        };
    }
}
