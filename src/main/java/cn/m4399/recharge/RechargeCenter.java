package cn.m4399.recharge;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.recharge.control.inquiry.InqDispatcher;
import cn.m4399.recharge.control.payflow.prepay.Pretreater;
import cn.m4399.recharge.control.payflow.prepay.PretreaterFactory;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.model.callbacks.OnPayFinishedListener;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.model.order.PayState;
import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.provider.PayConfig;
import cn.m4399.recharge.provider.PayContext;
import cn.m4399.recharge.provider.PayIcoVector;
import cn.m4399.recharge.provider.PayRecord;
import cn.m4399.recharge.provider.PayTypeVector;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Entry point of the recharge flow: loads the pay config, then opens RechargeActivity for an
 * order, falling back to a config reload when the config was never applied.
 */
public class RechargeCenter {
    private static final String TAG = "RechargeCenter";

    /**
     * Static default that does nothing and refuses delivery, so callbacks are safe before a
     * listener is given; it is shared by every instance, so the last listener set wins.
     */
    private static OnPayFinishedListener sOnPayFinishedListener = new OnPayFinishedListener() {
        @Override
        public void onPayFinished(boolean isProcessOK, int statusCode, String msg,
                RechargeOrder data) {
        }

        @Override
        public boolean notifyDeliverGoods(boolean isPaySucceeded, RechargeOrder order) {
            return false;
        }
    };

    private boolean mInited;
    private Context mActContext;
    private PayTypeVector mPayTypeVector;
    private PayIcoVector mPayIcoVector;
    private PayConfig mConfigProvider;
    private static InqDispatcher sInqQueue;

    /**
     * mInited stays false until loadSdkConfig succeeds; pay() checks it to choose between paying
     * now and reloading the config.
     */
    public RechargeCenter(Context cxt) {
        mInited = false;
        mActContext = cxt;
        PayContext.getPayContext().load(cxt);

        FtnnLog.init(cxt);

        mPayTypeVector = new PayTypeVector();
        mPayIcoVector = new PayIcoVector();
        mConfigProvider = PayConfig.getPayConfig();
    }

    public RechargeCenter(Context cxt, OnPayFinishedListener listener) {
        this(cxt);
        if (listener != null) {
            // A null listener keeps the current static one rather than clearing it.
            sOnPayFinishedListener = listener;
        }
    }

    // Starts the inquiry dispatcher for console games only, once per process.
    private void startInquiry() {
        if (RechargeSettings.getSettings().isConsoleGame() && sInqQueue == null) {
            // The dispatcher reports on the main looper and forwards delivery decisions to
            // whichever listener is current at that moment, not the one set at start.
            sInqQueue = new InqDispatcher(mActContext, new InqDispatcher.OnInquiryFinishedListener() {

                @Override
                public boolean notifyDeliverGoods(PayState state, RechargeOrder order) {
                    return RechargeCenter.getPayFinishedListener().notifyDeliverGoods(
                            state.success(), order);
                }

            }, new Handler(Looper.getMainLooper()));

            sInqQueue.start();
        }
    }

    /**
     * Set whether to recharge excess money.
     */
    public void setSupportExcess(boolean isSupportExcess) {
        RechargeSettings.getSettings().setSupportExcess(isSupportExcess);
    }

    /**
     * Initialize SDK with a config given from outside.
     *
     * @param sdkConfig configurations that contains pay channels.
     */
    public void init(JSONObject sdkConfig) {
        // A null config is ignored and leaves mInited unchanged, so the next pay() reloads the
        // config from the web.
        FtnnLog.d(TAG, "Get rec config from outside...");
        if (sdkConfig != null) {
            mConfigProvider.setPayConfigContent(sdkConfig);

            loadSdkConfig(sdkConfig);

            startInquiry();
        }
    }

    /**
     * retry to get rec config from web, when init config failured.
     */
    public void init(final Context context) {
        FtnnLog.d(TAG, "Retry to get rec config from web...");
        // After a successful load the pending pay resumes only when the content filled both pay
        // types and icons; otherwise the game gets status 3008 with a placeholder order.
        mConfigProvider.load(context, false, new PayConfig.OnConfigLoadedListener() {

            @Override
            public void onSuccess(JSONObject content) {
                // A null content on success reports nothing, so the caller gets no callback for
                // that pay attempt.
                if (content != null) {
                    loadSdkConfig(content);

                    startInquiry();

                    if (mInited) {
                        payImp(context);
                    } else {
                        RechargeCenter.getPayFinishedListener().onPayFinished(false, // process flow
                                3008, // config file error
                                FtnnRes.RStringStr("m4399_rec_result_access_rec_config_error"),
                                new RechargeOrder());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String msg) {
                RechargeCenter.getPayFinishedListener().onPayFinished(false, statusCode, msg,
                        new RechargeOrder());
                // Marks the flow finished on load failure, since no activity will open to do so.
                PayRecord.setPayFinished(true);
            }
        });
    }

    /*
     * Loads pay types and icons from the config.
     */
    private void loadSdkConfig(JSONObject sdkConfig) {
        if (sdkConfig != null) {
            // SMS pay channel.
            int primarySMS = RechargeSettings.getSettings().getPrimarySms();
            // The primary SMS id is adopted only when positive, not already a built-in SMS id, and
            // present as a key in the config.
            if (primarySMS > 0 && !PayCONST.SMS_SET.contains(primarySMS)
                    && !sdkConfig.isNull(String.valueOf(primarySMS))) {
                PayCONST.SMS_EXTENTION = primarySMS;
            }

            boolean stuffType = mPayTypeVector.loadConfig(sdkConfig);
            boolean stuffIco = mPayIcoVector.stuff(sdkConfig);
            // Both loaders always run; mInited needs both to succeed.
            mInited = stuffType && stuffIco;
        }
    }

    /**
     * Recharge money.
     * 
     * @param params order parameters
     */
    public void pay(Context context, HashMap<String, String> params) {
        // Set order data.
        PayOrder.getOrder().create(params);
        // Add device specs
        PayContext.getPayContext().setDeviceInfo(params.get("device_info"));

        // Clear recharge states.
        PayRecord.setPayFinished(false);

        // The order and device info are set before this branch, so the deferred payImp after a
        // config reload uses the same order.
        if (mInited) {
            payImp(context);
        } else {
            init(context);
        }
    }

    /**
     * Recharge money.
     * 
     * @param params to pay
     * @param listener result listener
     */
    public void pay(Context context, HashMap<String, String> params,
            OnPayFinishedListener listener) {
        // Unlike the constructor, a null listener is stored here as given.
        sOnPayFinishedListener = listener;

        pay(context, params);
    }

    /*
     * Continues to implement the recharge action.
     */
    private void payImp(Context context) {
        // preprocess before pay flow
        Pretreater pretreater = PretreaterFactory.newPretreater();
        // Preprocessing must finish before the activity launch, which reads the prepared state.
        pretreater.preprocess(context);

        launchRechargeActivity(context);
    }

    /*
     * Launch the recharge edition.
     */
    private void launchRechargeActivity(Context context) {
        Intent rec = new Intent(context, RechargeActivity.class);
        rec.putExtra("dId", deducePayId(context));

        context.startActivity(rec);
    }

    /*
     * Compute the first tab to be selected in RechargeActivity.
     */
    private int deducePayId(Context context) {
        int retId;
        // Id 67 is the default tab; the first pay always opens on it.
        if (PayRecord.getPayTimes() == 0) {
            // When start Recharge for the first time, auto select the default
            // item.
            retId = 67;

        } else {
            // Continue with the pay type used last time.
            retId = PayRecord.getPayType();
            // Id 68 and SMS ids are never restored; they fall back to 67, as does an online type
            // that is unknown or in maintenance.
            if (retId == 68) {
                retId = 67;
            } else if (PayCONST.SMS_SET.contains(retId)) {
                // SMS pay id.
                retId = 67;
            } else {
                // Online pay id.
                PayType pt = PayTypeVector.getPayType(retId);
                // If the pay channel is missing or in maintenance, fall back to the default one;
                if (pt == null) {
                    retId = 67;
                } else if (pt.inMaintenance()) {
                    retId = 67;
                }
            }

            FtnnLog.v(TAG, "deducePayId: " + retId);
        }

        return retId;
    }

    /**
     * Get listener that talks to out game.
     */
    public static final OnPayFinishedListener getPayFinishedListener() {
        return sOnPayFinishedListener;
    }

}
