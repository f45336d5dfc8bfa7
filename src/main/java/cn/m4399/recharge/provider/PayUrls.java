package cn.m4399.recharge.provider;

public class PayUrls {
	private static final String DOMAIN = "https://m.recharge.example/pay/sdk_pay_notify.php?";
	
    public static final String ConfigUrl = DOMAIN + "ac=paycon";
    public static final String HelpUrl = "http://my.recharge.example/help/article-pay";

    public static final String IdCodeGetUrl = DOMAIN + "ac=captcha";
    public static final String IdCodeCheckUrl = DOMAIN + "ac=checkcap";

    public static final String OnlineInquriyUrl = DOMAIN + "ac=display";
    public static final String ConsoleInquriyUrl = DOMAIN + "ac=offcall";

    public static final String OnlinePlaceOrderUrl = DOMAIN + "ac=api";
    public static final String ConsolePlaceOrderUrl = DOMAIN + "ac=offapi";

    public static final String YoubiBalanceUrl = DOMAIN + "ac=amount";
    public static final String YoubiExchangeUrl = DOMAIN + "ac=exchange";

}
