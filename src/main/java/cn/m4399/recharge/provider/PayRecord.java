package cn.m4399.recharge.provider;

/**
 * 本进程内的充值记录：支付次数、上次使用的支付方式、主页面显示次数与当前流程是否结束。
 */
public class PayRecord {

    private static boolean sPayFinished;
    private static int sPayTimes;
    /**
     * This is the pay type reported before any payment has been added.
     */
    private static int sPayType = 67;
    private static int sDisplayTimes;

    public static void setPayFinished(boolean finished) {
        sPayFinished = finished;
    }

    public static boolean isPayFinished() {
        return sPayFinished;
    }

    /**
     * Records one finished payment made with the given pay type.
     */
    public static void addPayTimes(int payType) {
        sPayTimes++;
        sPayType = payType;
    }

    /**
     * @return 0 表示首次充值
     */
    public static int getPayTimes() {
        return sPayTimes;
    }

    /**
     * @return the pay type used last time
     */
    public static int getPayType() {
        return sPayType;
    }

    /**
     * The main page counts its display in onCreateView, before its items are drawn, so the first
     * display is the one with a count of at most 1.
     */
    public static boolean isFirstDiaplay() {
        // For example, after the first onCreateView the count is 1, so this returns true. The
        // second display makes the count 2, and it returns false.
        return sDisplayTimes <= 1;
    }

    public static void addDisplayTimes() {
        sDisplayTimes++;
    }
}
