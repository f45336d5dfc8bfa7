package cn.m4399.recharge.control.payimpl;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;

import cn.m4399.common.ProgressDialog;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.payimpl.abs.PayImpl;
import cn.m4399.recharge.control.strategy.checkinput.LinearInputChecker;
import cn.m4399.recharge.control.strategy.sign.SignUtils;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.FragmentSwitcher;
import cn.m4399.recharge.model.callbacks.OnSmsTimerFinishedListener;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.provider.PayConfig;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * 短信支付：把签名后的订单编成短信发到支付方式配置的号码（支付配置中该 id 的 "sms_number"），
 * 记录订单，计时结束后显示结果。扣费由运营商完成，所以发出的短信结果为处理中（4000）。
 */
public class SmsPayImpl extends PayImpl implements OnSmsTimerFinishedListener {
    protected final static String TAG = "SmsPayImpl";
    /** 发出短信后等待的时间 */
    private static final long SMS_TIMER_MILLIS = 3000;

    private Handler mHandler;
    private Runnable mTimer;
    private ProgressDialog mProgressDialog;

    public SmsPayImpl(FragmentActivity fragActivity, int dId) {
	super(fragActivity, dId);
	mInputChecker = new LinearInputChecker();
	mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean transactor(PayOrder order, FragmentSwitcher switcher) {
	// When the base class returns false the order's params are uploaded; true is returned either
	// way.
	if (!super.transactor(order, switcher)) {
	    uploadParams(order);
	}
	return true;
    }

    @Override
    protected void payRequest() {
	String payType = String.valueOf(mId);
	// 短信以订单标记作为订单号；没有标记的订单另取一个
	mPorder = mOrder.getMark();
	if (StringUtils.isEmpty(mPorder)) {
	    // Keeps the 16 characters at positions 8 to 23 of the md5 string; the time makes each
	    // attempt differ.
	    mPorder = StringUtils.strToMd5(mOrder.getUid() + payType + System.currentTimeMillis())
		    .substring(8, 24);
	}

	// An empty number is still passed on; sendTextMessage throws for it and the failure branch
	// below runs.
	String target = getSmsNumber();
	// Fields separated by "|" in the order game union, pay type, money, order number, uid,
	// signature.
	String message = SignUtils.nativeEncode(new String[] {
		RechargeSettings.getSettings().getGameUnion(), "|", payType, "|",
		mOrder.getMoney(), "|", mPorder, "|", mOrder.getUid(), "|", mOrder.sign(payType) });
	FtnnLog.v(TAG, "Send sms: " + message + " to: " + target);

	try {
	    SmsManager.getDefault().sendTextMessage(target, null, message, null, null);
	} catch (Exception e) {
	    // 发送失败：订单未发出，不记录
	    FtnnLog.e(TAG, "Send sms failed: " + e.getMessage());
	    // Cleared so an unsent message leaves no order number; 6002 is the failure result
	    // reported.
	    mPorder = null;
	    onTransactionFinished(new PayResult(mId, 6002, null, null, null), false, false);
	    return;
	}

	// Recorded once the send call returns. Delivery and charging may still fail later, so the
	// result is 4000 (processing).
	addOrder(); // 记录订单
	mProgressDialog = ProgressDialog.show(mFragActivity, RStringStr("m4399_rec_on_processing"));
	final PayResult result = new PayResult(mId, 4000, null, mPorder, null);
	mTimer = new Runnable() {
	    @Override
	    public void run() {
		// Cleared first so dispose does not try to remove a timer that has already run.
		mTimer = null;
		onSmsTimerFinished(result);
	    }
	};
	// Fires 3 seconds later on the main thread unless dispose cancels it.
	mHandler.postDelayed(mTimer, SMS_TIMER_MILLIS);
    }

    /**
     * @return the number configured for this pay type, "" when there is none
     */
    private String getSmsNumber() {
	String number = "";
	JSONObject content = PayConfig.getPayConfig().getPayConfigContent();
	if (content != null) {
	    JSONObject config = content.optJSONObject(String.valueOf(mId));
	    if (config != null) {
		number = config.optString("sms_number");
	    }
	}
	return number;
    }

    @Override
    public void onSmsTimerFinished(PayResult result) {
	// The dialog is closed before the result is reported.
	dismissProgress();
	onTransactionFinished(result, true, true);
    }

    private void dismissProgress() {
	if (mProgressDialog != null) {
	    mProgressDialog.dismiss();
	    mProgressDialog = null;
	}
    }

    @Override
    public void dispose() {
	// 停止计时
	if (mTimer != null) {
	    // Once cancelled, onSmsTimerFinished never runs and no result is reported for the sent
	    // message.
	    mHandler.removeCallbacks(mTimer);
	    mTimer = null;
	}
	dismissProgress();
    }

    public static class SmsPayImplCreator implements PayImplCreator {
	@Override
	public PayImpl create(FragmentActivity fragActivity, int id) {
	    return new SmsPayImpl(fragActivity, id);
	}
    }
}
