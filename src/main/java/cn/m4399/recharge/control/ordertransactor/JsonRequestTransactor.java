package cn.m4399.recharge.control.ordertransactor;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.provider.PayUrls;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;

import org.json.JSONObject;

/**
 * 以 JSON 应答为结果的请求；应答原样交给调用方。
 */
public class JsonRequestTransactor implements PayReqestTransactor<JSONObject> {
    protected static final String TAG = "JsonRequestTransactor";

    private String mUrl;
    private RequestParams mParams;

    /**
     * 下单：单机游戏与网游各有下单地址
     */
    public JsonRequestTransactor(RequestParams params) {
        // The URL is chosen when the object is built; a later change of game type does not affect
        // it.
        this(RechargeSettings.getSettings().isConsoleGame() ? PayUrls.ConsolePlaceOrderUrl
                : PayUrls.OnlinePlaceOrderUrl, params);
    }

    public JsonRequestTransactor(String url, RequestParams params) {
        mUrl = url;
        mParams = params;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public RequestParams getParams() {
        return mParams;
    }

    @Override
    public JSONObject onRequestNormal(JSONObject response) {
        // The whole answer is passed on; callers pick their own fields.
        return response;
    }

    @Override
    public void onRequestAbnormal(boolean success, int statusCode) {
        // Only logs. success is not used, and the failure reaches callers through the request's
        // listener.
        FtnnLog.d(TAG, "Request " + mUrl + " failed: " + statusCode);
    }
}
