package cn.m4399.recharge.control.ordertransactor;

import cn.m4399.recharge.thirdparty.http.RequestParams;

import org.json.JSONObject;

/**
 * 一次支付相关的网络请求：给出地址与参数，并把服务器的应答转换为调用方需要的数据。
 *
 * @param <Type> the data handed to the request's listener on success
 */
public interface PayReqestTransactor<Type> {

    /**
     * Read for each request; implementations here return a fixed URL or one chosen at
     * construction.
     */
    String getUrl();

    RequestParams getParams();

    /**
     * Called with an answer whose "stat" is "success".
     */
    Type onRequestNormal(JSONObject response);

    /**
     * Called on every failure, before the request's listener.
     */
    void onRequestAbnormal(boolean success, int statusCode);
}
