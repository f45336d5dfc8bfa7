package cn.m4399.recharge.control.payflow.prepay;

import android.content.Context;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.payimpl.YoubiImpl;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.StringUtils;


/**
 * 按游戏类型给出支付前的准备：单机游戏补上本地保存的 uid，网游清除上一次查到的优币余额。
 */
public class PretreaterFactory {

    public static Pretreater newPretreater() {
        // Game type is read on each call, so the pretreater follows the current settings.
        if (RechargeSettings.getSettings().isConsoleGame()) {
            return new ConsolePretreater();
        }
        return new OnlinePretreater();
    }

    /**
     * An order without a uid takes the one recorded by the first recharge (".ftnncuid"), so the
     * server's uid check and the follow-up of the order use the same uid.
     */
    private static class ConsolePretreater implements Pretreater {
        @Override
        public void preprocess(Context context) {
            PayOrder order = PayOrder.getOrder();
            // A uid already on the order is kept; the file is read only when the uid is empty.
            if (StringUtils.isEmpty(order.getUid())) {
                String uid = readConsoleUid();
                // A missing, empty or blank file leaves the order without a uid.
                if (!StringUtils.isEmpty(uid)) {
                    order.setUid(uid);
                }
            }
        }

        private String readConsoleUid() {
            // The same file SDKEnvironment reads as CONSOLE_UID_FILE; trim drops a trailing line
            // break.
            String uid = FtnnIOUtils.readFile(FtnnIOUtils.getExternalFile(".ftnncuid"));
            return uid == null ? null : uid.trim();
        }
    }

    /**
     * The balance belongs to the account of the last order; it is fetched again on the youbi page.
     */
    private static class OnlinePretreater implements Pretreater {
        @Override
        public void preprocess(Context context) {
            YoubiImpl.clearYbBalance();
        }
    }
}
