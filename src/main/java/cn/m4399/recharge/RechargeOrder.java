/*
 * Holds one recharge order as four strings (pay channel, order id, je and goods), which
 * RechargeCenter hands to the game through the pay-finished listener; toString joins them in that
 * order inside square brackets.
 */
package cn.m4399.recharge;

public final class RechargeOrder {
    protected String mPayChannel;
    private String mOrderId;
    private String mJe;
    private String mGoods;

    /**
     * Fills every field with a bracketed placeholder label; RechargeCenter passes an order built
     * this way when config loading fails and no real order data is attached.
     */
    public RechargeOrder() {
        mPayChannel = "(payChannel)";
        mOrderId = "(orderId)";
        mJe = "(money)";
        mGoods = "(goods)";
    }

    public RechargeOrder(String payChannel, String orderId, String je, String goods) {
        mPayChannel = payChannel;
        mOrderId = orderId;
        mJe = je;
        mGoods = goods;
    }

    public String getPayChannel() {
        return mPayChannel;
    }

    public void setPayChannel(final String mPayChannel) {
        this.mPayChannel = mPayChannel;
    }

    public final String getOrderId() {
        return mOrderId;
    }

    public final String getJe() {
        return mJe;
    }

    public void setJe(final String mJe) {
        this.mJe = mJe;
    }

    public final String getGoods() {
        return mGoods;
    }

    public void setGoods(final String mGoods) {
        this.mGoods = mGoods;
    }

    @Override
    public String toString() {
        return "[" + mPayChannel + ", " + mOrderId + ", " + mJe + ", " + mGoods + "]";
    }

}
