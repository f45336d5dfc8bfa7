/*
 * Callback for a web payment's result URL, abnormal ends and cancellation.
 */
package cn.m4399.recharge.model.callbacks;

public interface PayResulUrlParser {

    void parseResultUrl(String url);

    void onPayInWebAbnormal(int code, String description);

    void onParseCanceld();
}
