package cn.m4399.recharge.model.order;

/**
 * 网银订单，在普通订单之上记录所选银行。
 */
public class NetBankOrder extends PayOrder {

    /**
     * The constructor does not set this. It stays null until setPayBank is called, and toString
     * then prints "null".
     */
    private String payBank;

    /**
     * Copies the base order's fields, its signer included, so the wrapped order can still be
     * signed.
     */
    public NetBankOrder(PayOrder order) {
        user = order.user;
        signer = order.signer;
        mark = order.mark;
        money = order.money;
        extra = order.extra;
        subject = order.subject;
    }

    public String getPayBank() {
        return payBank;
    }

    public void setPayBank(String flag) {
        payBank = flag;
    }

    @Override
    public String toString() {
        return "NetBankOrder: [ " + super.toString() + ", " + payBank + "]";
    }
}
