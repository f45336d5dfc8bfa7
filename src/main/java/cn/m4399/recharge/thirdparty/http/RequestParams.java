package cn.m4399.recharge.thirdparty.http;

/**
 * The SDK's name for android-async-http's request parameters.
 */
public class RequestParams extends com.loopj.android.http.RequestParams {

    public RequestParams() {
        // Starts empty. Values are added with put, as PayConfig.load does.
        super();
    }
}
