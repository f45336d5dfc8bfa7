package cn.m4399.recharge.thirdparty.http;

/**
 * The SDK's name for android-async-http's JSON response handler.
 */
public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {

    public JsonHttpResponseHandler() {
        // Subclasses override only the onSuccess and onFailure overloads they need, as PayConfig
        // does.
        super();
    }
}
