/*
 * Configures a RechargeCenter from the SDK's JSON config and starts payments through it, passing
 * results to a SingleRechargeListener. Each recharge call first stores the amount, the subject
 * and, in the four-argument form, extra in fields. If init has already succeeded it pays at once.
 * Otherwise it fetches the config, runs init with it, and pays only if init marked the helper
 * ready. rechargeImpl reads those fields only when the payment starts, so the values in place at
 * that moment are the ones sent.
 */
package cn.m4399.operate.control.recharge;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.SingleOperateCenter;
import cn.m4399.operate.provider.MARCO;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.operate.provider.SdkConfigProvider;
import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.callbacks.OnPayFinishedListener;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class SingleRechargeHelper {
    protected static final String TAG = "RechargeHelper";

    /**
     * No-op default used when the constructor gets a null listener; it reports no delivery by
     * returning false.
     */
    private SingleOperateCenter.SingleRechargeListener mSingleRechargeListener = new SingleOperateCenter.SingleRechargeListener() {
        @Override
        public void onRechargeFinished(boolean success, String message) {

        }

        @Override
        public boolean notifyDeliverGoods(boolean success, RechargeOrder order) {
            return false;
        }
    };

    private RechargeCenter mRechargeCenter;

    private String subject;
    private String money;
    private String mExtra;

    private boolean supportExcess;
    private boolean mInited;

    public SingleRechargeHelper(Activity activity, SingleOperateCenter.SingleRechargeListener singleRechargeListener) {
        if (singleRechargeListener != null) {
            mSingleRechargeListener = singleRechargeListener;
        }

        mRechargeCenter = new RechargeCenter(activity, new OnPayFinishedListener() {
            @Override
            public void onPayFinished(boolean isPaySuccess, int resultCode, String msg, RechargeOrder order) {
                // The result code is dropped; only the success flag and the message reach the
                // listener.
                mSingleRechargeListener.onRechargeFinished(isPaySuccess, msg);
            }

            @Override
            synchronized public boolean notifyDeliverGoods(boolean result, RechargeOrder order) {
                return mSingleRechargeListener.notifyDeliverGoods(result, order);
            }
        });
    }

    /**
     * Read by init when building the settings and again by preRecharge before every payment.
     */
    public void setSupportExcess(boolean supportExcess) {
        this.supportExcess = supportExcess;
    }

    public void init(JSONObject recSdkConfig) {
        // A null config changes nothing, so mInited stays as it was.
        if (recSdkConfig != null) {
            String afterSalesUrl = recSdkConfig.optString("rec_fail_url");
            String rateStr = recSdkConfig.optString("money_rate");
            // -1 is used when primary_sms is absent; the lifetime and IAB version keys fall back
            // to 0.
            int primarySms = recSdkConfig.optInt("primary_sms", -1);

            OperateCenterConfig opeConfig = OperateCenterConfig.getConfig();
            RechargeSettings.Builder builder = new RechargeSettings.Builder();
            // Missing string keys become empty strings through optString, and the currency rate
            // string is parsed with 100 passed as the fallback.
            builder.setDebugEnabled(opeConfig.isDebugEnabled())
                    .setGameName(recSdkConfig.optString("name"))
                    .setGameUnion(recSdkConfig.optString("key"))
                    .setGameKey(opeConfig.getGameKey())
                    .setOrientation(opeConfig.getOrientation())
                    .setSupportExcess(supportExcess)
                    .setGameCurrency(recSdkConfig.optString("money_name"), StringUtils.str2Int(rateStr, 100))
                    .setIsConsoleGame(true)
                    .setPrimarySms(primarySms)
                    .setAfterSalesUrl(afterSalesUrl)
                    .setPorderLifeTime(recSdkConfig.optInt("pay_order_lifetime", 0))
                    .setIabDownloadUrl(recSdkConfig.optString("iab_download_url"))
                    .setIabMinVersion(recSdkConfig.optInt("iab_available_version", 0)).create();


            // 充值配置
            mRechargeCenter.init(recSdkConfig.optJSONObject("pay_config"));
            // Set only after the pay_config section has been handed to RechargeCenter; recharge
            // checks this flag before paying.
            mInited = true;
        }
    }

    /**
     * mExtra is not touched here, so it keeps the value from any earlier four-argument call.
     */
    public void recharge(Context context, String money,  String subject) {
        this.money = money;
        this.subject = subject;

        if (mInited) {
            preRecharge(context);
        } else {
            onConfigUninited(context);
        }
    }

    public void recharge(Context context, String money, String subject, String extra) {
        this.money = money;
        this.subject = subject;
        this.mExtra = extra;

        if (mInited) {
            preRecharge(context);
        } else {
            onConfigUninited(context);
        }
    }

    private void onConfigUninited(final Context context) {
        // A fresh provider on the application context fetches the config on demand; the
        // initializer uses the same provider class with true instead of false.
        SdkConfigProvider sdkConfigPrivider = new SdkConfigProvider(context.getApplicationContext());
        sdkConfigPrivider.init(false, new SdkConfigProvider.OnSdkConfigInitedListener() {

            @Override
            public void onSuccess(JSONObject sdkConfig) {
                init(sdkConfig);
                // A null config leaves mInited false and is reported like a failed fetch.
                if (mInited) {
                    preRecharge(context);
                } else {
                    mSingleRechargeListener.onRechargeFinished(false, getCodeMsg(MARCO.PAY_FAILED_INIT_ERROR));
                }
            }

            @Override
            public void onFailure() {
                // A failed fetch ends the recharge with the init-error message, and no payment is
                // started.
                mSingleRechargeListener.onRechargeFinished(false, getCodeMsg(MARCO.PAY_FAILED_INIT_ERROR));
            }
        });
    }

    private void preRecharge(Context context) {
        // supportExcess is pushed again before each payment because setSupportExcess may have run
        // after init.
        mRechargeCenter.setSupportExcess(supportExcess);
        rechargeImpl(context);
    }

    private void rechargeImpl(Context context) {
        HashMap<String, String> payParams = new HashMap<String, String>();

        // Parameter map for RechargeCenter.pay; extra may be null when only the three-argument
        // recharge has been used.
        payParams.put("uid", getUid());
        payParams.put("subject", subject);
        payParams.put("je", money);
        payParams.put("extra", mExtra);
        payParams.put("jelock", "1");
        // device_info carries the whole SDK environment serialized as one JSON string.
        payParams.put("device_info", SDKEnvironment.getInstance().toJSONString());

        FtnnLog.v(TAG, "RechargeHelper, pay params: " + payParams);
        mRechargeCenter.pay(context, payParams);
    }

    private String getCodeMsg(int code) {
        // Looks the code up in MARCO.eMsgs and falls back to the unknown-error string resource
        // when no message is stored for that code.
        return MARCO.eMsgs.get(code, FtnnRes.RStringStr("m4399_ope_pay_failed_unknown_error"));
    }

    private String getUid() {
        String uid = SDKEnvironment.getInstance().getUserInfo().getUid();
        // A uid that fails checkDigitalString is sent as an empty string instead of its raw value.
        if (!StringUtils.checkDigitalString(uid)) {
            uid = "";
        }

        return uid;
    }

}
