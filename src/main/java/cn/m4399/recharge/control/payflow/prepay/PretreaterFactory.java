package cn.m4399.recharge.control.payflow.prepay;

import android.content.Context;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.payimpl.YoubiImpl;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 按游戏类型给出支付前的准备：单机游戏补上本地保存的 uid，网游清除上一次查到的优币余额。
 */
public class PretreaterFactory {
    protected static final String TAG = "PretreaterFactory";

    public static Pretreater newPretreater() {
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
            if (StringUtils.isEmpty(order.getUid())) {
                String uid = readConsoleUid();
                if (!StringUtils.isEmpty(uid)) {
                    order.setUid(uid);
                }
            }
        }

        private String readConsoleUid() {
            File file = FtnnIOUtils.getExternalFile(".ftnncuid");
            if (!file.exists()) {
                return null;
            }

            String uid = null;
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                        "UTF-8"));
                uid = reader.readLine();
            } catch (IOException e) {
                FtnnLog.e(TAG, "Read console uid failed: " + e.getMessage());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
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
