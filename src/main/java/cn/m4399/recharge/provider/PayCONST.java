package cn.m4399.recharge.provider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 支付方式 id 常量。
 */
public class PayCONST {

    /** 短信支付：79 移动，80 联通，81 电信 */
    public static final Set<Integer> SMS_SET = new HashSet<Integer>(Arrays.asList(79, 80, 81));

    /** 游戏配置的首选短信支付 id（不在 SMS_SET 中），-1 表示没有 */
    public static int SMS_EXTENTION = -1;

    /** 多卡页面中的点卡，按显示顺序 */
    public static final int[] MCARD_ARRAY = { 72, 73, 74 };

    /**
     * Holds the same ids as MCARD_ARRAY. Keep the two in step when a card is added or removed.
     */
    public static final Set<Integer> MCARD_SET = new HashSet<Integer>(Arrays.asList(72, 73, 74));
}
