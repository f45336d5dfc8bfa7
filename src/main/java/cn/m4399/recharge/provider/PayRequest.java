package cn.m4399.recharge.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.SmsManager;
import android.view.View;

import cn.m4399.common.ProgressDialog;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.ordertransactor.PayReqestTransactor;
import cn.m4399.recharge.control.strategy.sign.SignUtils;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.BinaryHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.PersistentCookieStore;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnIDCodeDialog;
import cn.m4399.recharge.ui.widget.FtnnToast;
import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONObject;

public class PayRequest<Type> {
    protected static final String TAG = "PayRequest";
    public static final String LIMITATION_ERROR = "error_exceed_limits_sms";
    public static final String SUCCESS = "success";
    public static final String ORDER_ERROR = "error";
    public static final String UNUSUAL = "request_unusual";
    public static final String MARK_REPEAT = "mark_repeat";
    public static final String CAPTCHA_ERROR = "captcha_error";
    public static int REQUEST_MODE_SILENT = 0x02;
    public static int REQUEST_MODE_PRELOAD = 0x04;
    public static int REQUEST_SUCCESS = 0;
    public static int REQUEST_FAIL = 1;
    private final String LIMITATION_NOTIFY_TARGET = "10690000000000";
    private final boolean LIMITATION_ENABLED = false;
    private PersistentCookieStore mCookieStore;
    private Context mContext;
    private PayReqestTransactor<Type> mTransactor;
    private OnPayRequestFinishedListener<Type> mRequestFinishedLitener;
    private String mPMsg;
    private int mode;
    private FtnnIDCodeDialog mIdDialog;
    private ProgressDialog mProgressDialog;

    public interface OnPayRequestFinishedListener<Type> {
        void onRequestFinished(boolean isSuccess, int statusCode, String statusMsg, Type data);
    }

    public PayRequest(Context context, PayReqestTransactor<Type> transactor,
                      OnPayRequestFinishedListener<Type> requestListener) {
        this.mContext = context;
        this.mTransactor = transactor;
        this.mRequestFinishedLitener = requestListener;
        this.mCookieStore = new PersistentCookieStore(mContext);
    }

    public void request(String pMsg) {
        this.mPMsg = pMsg;
        requestImpl();
    }

    public void request(int mode, String pMsg) {
        this.mPMsg = pMsg;
        this.mode = mode;
        requestImpl();
    }

    public void requestImpl() {
        AsyncHttpClient client = new AsyncHttpClient();
        FtnnLog.v(TAG, "requestImpl params: {" + mTransactor.getUrl() + "; " + mTransactor.getParams() + "}");
        client.post(mTransactor.getUrl(), mTransactor.getParams(),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        if (!silent(mode)) {
                            mProgressDialog = ProgressDialog.show(mContext, mPMsg);
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (!silent(mode) && mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        FtnnLog.v(TAG, "requestImp, onSuccess: [" + " statusCode="
                                + statusCode + ", response=" + response + "]");
                        if (response != null) {
                            onRequestSuccess(response);
                        } else {
                            onRequestFailure(false, 3002, "");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        FtnnLog.v(TAG, "requestImp, onFailure: [" + " statusCode="
                                + statusCode + ", errorResponse=" + errorResponse + "]");
                        onRequestFailure(false, 3002,
                                RString("m4399_rec_result_no_network"));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        FtnnLog.v(TAG, "requestImp, onFailure: [" + " statusCode="
                                + statusCode + ", responseString=" + responseString + "]");
                        onRequestFailure(false, 3002,
                                RString("m4399_rec_result_no_network"));
                    }
                });
    }

    private boolean checkConsoleUid(JSONObject response) {
        boolean retVal = true;
        String curUid = PayOrder.getOrder().getUid();

        if (response.isNull("uid") || StringUtils.isEmpty(response.optString("uid"))) {
            retVal = false;
            onRequestFailure(false, 5001, PayResult.getCodeMsgs(mContext, 5001));
        } else {
            String uid = response.optString("uid");
            FtnnLog.v(TAG, curUid + ": " + uid);

            if (StringUtils.isEmpty(curUid)) {
                // 第一次充值，记录uid
                updateConsoleUid(uid);
            } else if (!curUid.equals(uid)) {
                // 与本地不同
                retVal = false;
                onRequestFailure(false, 5002, PayResult.getCodeMsgs(mContext, 5002));
            }
        }

        return retVal;
    }

    private void updateConsoleUid(String uid) {
        // update memory
        PayOrder.getOrder().setUid(uid);
        // update local file
        File file = FtnnIOUtils.getExternalFile(".ftnncuid");
        FtnnIOUtils.writeFile(file, uid);
    }

    private void onRequestSuccess(JSONObject response) {
        String stat = response.optString("stat");

        if (SUCCESS.equals(stat)) {
            boolean isConsoleGame = RechargeSettings.getSettings().isConsoleGame();
            // A failed uid check has already told the listener, with its own code.
            if (!isConsoleGame || checkConsoleUid(response)) {
                mRequestFinishedLitener.onRequestFinished(true, REQUEST_SUCCESS, null,
                        mTransactor.onRequestNormal(response));
            }
        } else {
            String eMsg = response.optString("msg");
            FtnnLog.d(TAG, "onRequestSuccess, but get abnormal result: " + eMsg);

            if (ORDER_ERROR.equals(stat)) {                         // 直接返回错误码
                onRequestFailure(false, 3009, eMsg);
            } else if (UNUSUAL.equals(stat)) {                      // 验证码
                if (preload(mode)) {
                    onRequestFailure(false, 3009, eMsg);
                } else {
                    onRequestUnusual();
                }
            } else if (MARK_REPEAT.equals(stat)) {                  // 重复标记
                onRequestFailure(false, 5006, eMsg);
            } else if (LIMITATION_ERROR.equals(stat)) {             // 超出支付额度
                onRequestFailure(false, 3009, eMsg);
            } else {
                onRequestFailure(false, 3009, eMsg);
            }
        }
    }

    private void onRequestFailure(boolean success, int statusCode, String msg) {
        mTransactor.onRequestAbnormal(success, statusCode);
        mRequestFinishedLitener.onRequestFinished(success, statusCode, msg, null);
    }

    private void onRequestUnusual() {
        if (mIdDialog == null) {
            mIdDialog = new FtnnIDCodeDialog(mContext);
        }

        mIdDialog.registerCallback(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIdDialog.clearIdCode();
                getIdBitmap();
            }
        });

        mIdDialog.setOnOkButtonClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkIdCode(mIdDialog.getIdCode());
            }
        });

        mIdDialog.show();
        getIdBitmap();
    }

    private void notifyLimitationError() {
        String imsi = SystemUtils.getImsi(mContext);
        String uid = PayOrder.getOrder().getUid();
        final String msg = SignUtils.nativeEncode(new String[]{uid + '|' + imsi});
        new Thread(new Runnable() {
            @Override
            public void run() {
                SmsManager smsManager = SmsManager.getDefault();
                smsManager.sendTextMessage(LIMITATION_NOTIFY_TARGET, null,
                        msg, null, null);
                FtnnLog.v(TAG, "Upload imsi/uid： " + msg + " to: 10690000000000");
            }
        }).start();
    }

    private void getIdBitmap() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(mCookieStore);

        String[] allowedContentTypes = new String[]{"image/png", "image/jpeg"};
        client.post(PayUrls.IdCodeGetUrl,
                new BinaryHttpResponseHandler(allowedContentTypes) {
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] binaryData) {
                        Bitmap idBitmap = null;
                        if (binaryData != null) {
                            idBitmap = BitmapFactory.decodeByteArray(binaryData, 0,
                                    binaryData.length);
                        }
                        if (mIdDialog != null) {
                            mIdDialog.setIdBitmap(idBitmap);
                            mIdDialog
                                    .showIdMessage(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] binaryData, Throwable error) {
                        onIdValidateError(RString("m4399_rec_id_refresh_no_network"));
                    }
                });
    }

    private void checkIdCode(String idCode) {
        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("uid", PayOrder.getOrder().getUid());
        params.put("token", "");
        params.put("captcha", idCode);
        FtnnLog.v(TAG, "checkIdCode params: " + params);

        client.setCookieStore(mCookieStore);
        client.post(PayUrls.IdCodeCheckUrl, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        FtnnLog.v(TAG, "checkIdCode, onSuccess: ["
                                + " statusCode=" + statusCode + ", response="
                                + response + "]");
                        if (response != null) {
                            if (response.optString("stat").equals(SUCCESS)) {
                                onIdValidatePass();
                            } else {
                                onIdValidateFail();
                            }
                        } else {
                            onIdValidateError(RString("m4399_rec_id_fail_no_network"));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        onIdValidateError(RString("m4399_rec_id_fail_no_network"));
                        FtnnLog.v(TAG, "checkIdCode, onFailure: ["
                                + " statusCode=" + statusCode + ", errorResponse="
                                + errorResponse + "]");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        onIdValidateError(RString("m4399_rec_id_fail_no_network"));
                        FtnnLog.v(TAG, "checkIdCode, onFailure: ["
                                + " statusCode=" + statusCode
                                + ", responseString=" + responseString + "]");
                    }
                });
    }

    private void onIdValidatePass() {
        mIdDialog.dismiss();
        requestImpl();
    }

    private void onIdValidateFail() {
        mIdDialog
                .showIdMessage(View.VISIBLE);
    }

    private void onIdValidateError(String eMsg) {
        FtnnToast.showToast(mContext, eMsg, 2000);
    }

    private boolean silent(int mode) {
        return (mode & REQUEST_MODE_SILENT) == REQUEST_MODE_SILENT;
    }

    private boolean preload(int mode) {
        return (mode & REQUEST_MODE_PRELOAD) == REQUEST_MODE_PRELOAD;
    }

    private String RString(String name) {
        return FtnnRes.RStringStr(name);
    }
}
