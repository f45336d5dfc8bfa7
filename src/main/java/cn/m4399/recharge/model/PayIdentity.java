package cn.m4399.recharge.model;

/**
 * The payer's identity line shown on the pay pages.
 */
public interface PayIdentity {

    /**
     * Whether there is an identity to show.
     */
    boolean hasIdentity();

    /**
     * The text to show.
     */
    String assemble();
}
