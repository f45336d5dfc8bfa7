package cn.m4399.recharge.model;

/**
 * 游戏币：名称与兑换比例（1 元兑换的游戏币数）。
 */
public class PayCurrency {

    private String name;
    /**
     * Amount in game currency = yuan × rate. For example, 10 at rate 100 gives 1000.
     */
    private int rate;

    public PayCurrency(String name, int rate) {
        this.name = name;
        this.rate = rate;
    }

    public String getName() {
        return name;
    }

    public int getRate() {
        return rate;
    }

    @Override
    public String toString() {
        return "PayCurrency: [" + name + ", " + rate + "]";
    }
}
