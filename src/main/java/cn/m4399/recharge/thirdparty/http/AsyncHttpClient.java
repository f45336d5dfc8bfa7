package cn.m4399.recharge.thirdparty.http;

/**
 * The SDK's name for android-async-http's client.
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

    public AsyncHttpClient() {
        // Adds nothing. Behaviour is exactly that of the android-async-http client.
        super();
    }
}
