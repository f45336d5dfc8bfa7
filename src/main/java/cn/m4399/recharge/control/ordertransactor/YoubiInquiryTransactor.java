package cn.m4399.recharge.control.ordertransactor;

import cn.m4399.recharge.provider.PayUrls;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;

import org.json.JSONObject;

/**
 * 查询优币余额（参数 uid、token、game_union），结果为余额字符串。
 */
public class YoubiInquiryTransactor implements PayReqestTransactor<String> {
    protected static final String TAG = "YoubiInquiryTransactor";

    private RequestParams mParams;

    public YoubiInquiryTransactor(RequestParams params) {
        mParams = params;
    }

    @Override
    public String getUrl() {
        // A fixed URL, the same for console and online games.
        return PayUrls.YoubiBalanceUrl;
    }

    @Override
    public RequestParams getParams() {
        return mParams;
    }

    @Override
    public String onRequestNormal(JSONObject response) {
        // A missing "amount" gives "", not null, so callers get an empty balance string.
        return response.optString("amount");
    }

    @Override
    public void onRequestAbnormal(boolean success, int statusCode) {
        FtnnLog.d(TAG, "Inquiry youbi balance failed: " + statusCode);
    }
}
