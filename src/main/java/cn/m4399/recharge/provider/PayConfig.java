package cn.m4399.recharge.provider;

import android.content.Context;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 支付配置：由外部给出，或从服务器（PayUrls.ConfigUrl）加载。
 */
public class PayConfig {
    private static final String TAG = "PayConfig";

    private static PayConfig sInstance;

    private JSONObject mContent;

    private PayConfig() {
    }

    /**
     * The instance is created on the first call and kept for the process, so every caller shares
     * the same content.
     */
    public static PayConfig getPayConfig() {
        if (sInstance == null) {
            sInstance = new PayConfig();
        }
        return sInstance;
    }

    public void setPayConfigContent(JSONObject content) {
        mContent = content;
    }

    /**
     * @return the pay config, keyed by pay type id; null before one is set or loaded
     */
    public JSONObject getPayConfigContent() {
        return mContent;
    }

    /**
     * Loads the pay config; a loaded one is kept as the content.
     *
     * @param cached true answers with the content already held, if any, without a request;
     *               false always asks the server
     */
    public void load(final Context context, boolean cached, final OnConfigLoadedListener listener) {
        // With cached true and content already held, the listener is called synchronously before
        // load returns, and no request is made.
        if (cached && mContent != null) {
            listener.onSuccess(mContent);
            return;
        }

        RequestParams params = new RequestParams();
        params.put("game_union", RechargeSettings.getSettings().getGameUnion());
        params.put("device", PayContext.getPayContext().getDeviceInfo());

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(PayUrls.ConfigUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                FtnnLog.v(TAG, "load, onSuccess: " + response);
                // Only a "success" stat replaces the content. A missing "result" sets it to null,
                // which is why onSuccess may receive null. A failed answer leaves the previous
                // content in place.
                if (response != null && "success".equals(response.optString("stat"))) {
                    mContent = response.optJSONObject("result");
                    listener.onSuccess(mContent);
                } else {
                    // When there is no response or no code, 3008 is reported. A missing msg is
                    // taken from the code's string resource, for example m4399_rec_result_3008.
                    int code = response != null ? response.optInt("code", 3008) : 3008;
                    String msg = response != null ? response.optString("msg", null) : null;
                    if (msg == null) {
                        msg = PayResult.getCodeMsgs(context, code);
                    }
                    listener.onFailure(code, msg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                FtnnLog.v(TAG, "load, onFailure: " + statusCode + ", " + errorResponse);
                // Every transport or parse failure reports 3002, whatever the HTTP status. The
                // status is only logged.
                listener.onFailure(3002, PayResult.getCodeMsgs(context, 3002));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                FtnnLog.v(TAG, "load, onFailure: " + statusCode + ", " + responseString);
                // This overload behaves like the JSON one above and always reports 3002.
                listener.onFailure(3002, PayResult.getCodeMsgs(context, 3002));
            }
        });
    }

    public interface OnConfigLoadedListener {
        /**
         * @param content the loaded pay config, may be null
         */
        void onSuccess(JSONObject content);

        void onFailure(int statusCode, String msg);
    }
}
