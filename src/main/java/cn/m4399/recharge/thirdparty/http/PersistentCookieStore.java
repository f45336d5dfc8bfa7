package cn.m4399.recharge.thirdparty.http;

import android.content.Context;

/**
 * The SDK's name for android-async-http's cookie store kept in SharedPreferences.
 */
public class PersistentCookieStore extends com.loopj.android.http.PersistentCookieStore {

    public PersistentCookieStore(Context context) {
        // Cookies are kept in SharedPreferences for the given context, so they outlive the
        // process.
        super(context);
    }
}
