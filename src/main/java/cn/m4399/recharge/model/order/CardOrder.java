/*
 * A pay order extended with a card serial and password, built by copying user, mark, money, extra
 * and subject from an existing order.
 */
package cn.m4399.recharge.model.order;

public class CardOrder extends PayOrder {

    private String cardSerial;
    private String cardPsword;

    public CardOrder(PayOrder order, String cardSerial, String cardPsword) {
        user = order.user;
        mark = order.mark;
        money = order.money;
        extra = order.extra;
        subject = order.subject;
        // The signer is not copied, so it stays null on this object.
        this.cardSerial = cardSerial;
        this.cardPsword = cardPsword;
    }

    public String getCardSerial() {
        return cardSerial;
    }

    public void setCardSerial(String cardSerial) {
        this.cardSerial = cardSerial;
    }

    public String getCardPsword() {
        return cardPsword;
    }

    public void setCardPassword(String cardPassword) {
        this.cardPsword = cardPassword;
    }

    @Override
    public String toString() {
        return "CardOrder: [ " + super.toString() + ", "
                + cardSerial + ", " + cardPsword + "]";
    }

}
