package cn.m4399.recharge.model;

/**
 * 多卡页面中的一种点卡：支付方式 id 与简称。
 */
public class PayCard {

    public int dId;
    public String shortName;

    /**
     * Fields are public and stored as given. Nothing is checked.
     */
    public PayCard(int dId, String shortName) {
        this.dId = dId;
        this.shortName = shortName;
    }
}
