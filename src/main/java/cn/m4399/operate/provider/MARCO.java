package cn.m4399.operate.provider;

import android.util.SparseArray;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 错误码及其提示信息.
 */
public class MARCO {

    /** 充值前加载 sdk 配置失败 */
    public static final int PAY_FAILED_INIT_ERROR = 66;

    /**
     * Filled when the class is first used, which is after FtnnRes has its context (the recharge
     * center that reports these codes initialises it).
     */
    public static final SparseArray<String> eMsgs = new SparseArray<String>();

    static {
        // Read once in the static block, so a later locale change does not update the message.
        eMsgs.put(PAY_FAILED_INIT_ERROR, FtnnRes.RStringStr("m4399_ope_pay_failed_init_error"));
    }
}
