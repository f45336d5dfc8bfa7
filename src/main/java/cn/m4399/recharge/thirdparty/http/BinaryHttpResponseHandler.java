package cn.m4399.recharge.thirdparty.http;

/**
 * The SDK's name for android-async-http's binary response handler.
 */
public abstract class BinaryHttpResponseHandler extends
        com.loopj.android.http.BinaryHttpResponseHandler {

    public BinaryHttpResponseHandler(String[] allowedContentTypes) {
        // Responses whose content type is not in the given list are treated as failures.
        super(allowedContentTypes);
    }
}
