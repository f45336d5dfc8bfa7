/*
 * Runs a payment through an external IAB payment module. transactor checks, via preStartWechatPay,
 * that the client app and the wxde_common module are present, then uploads the order. payRequest
 * posts the order, and on success onPlaceOrderSuccess binds the IAB service, checks channel
 * support and launches the purchase flow with a signed Bundle from buildSkuBundle. The purchase
 * outcome comes back through onIabPurchaseFinished and becomes a PayResult. mPorder carries the
 * server order number from placement into the bundle and into every result.
 */
package cn.m4399.recharge.control.payimpl;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import cn.m4399.iab.iabutil.IabCheckController;
import cn.m4399.iab.iabutil.IabHelper;
import cn.m4399.iab.iabutil.IabListener;
import cn.m4399.iab.iabutil.IabResult;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.ordertransactor.JsonRequestTransactor;
import cn.m4399.recharge.control.payimpl.abs.PayImpl;
import cn.m4399.recharge.control.strategy.checkinput.LinearInputChecker;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.FragmentSwitcher;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.provider.PayRequest;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.SdkSecurity;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 处理微信支付.
 */
public class WxPayImpl extends PayImpl implements IabListener.OnIabPurchasedFinishedListener,
	IabListener.OnIabUpgradeFinishedListener {
    private final String TAG = "WxPayImpl";
    /**
     * Built from the application context in the constructor; dispose releases it and sets it to
     * null.
     */
    private IabHelper mIabHelper;

    public WxPayImpl(FragmentActivity fragActivity, int dId) {
	super(fragActivity, dId);
	mInputChecker = new LinearInputChecker();
	mIabHelper = new IabHelper(fragActivity.getApplicationContext());
    }

    // 用于向第三方推送订单
    @Override
    public boolean transactor(PayOrder order, FragmentSwitcher switcher) {
	// The app and module checks and the upload run only when the base transactor returns false;
	// the method returns true either way.
	if (!super.transactor(order, switcher)) {
	    boolean canGoon = preStartWechatPay();
	    if (canGoon) {
		uploadParams(order);
	    }
	}
	return true;
    }

    @Override
    protected void payRequest() {
	RequestParams params = orderToRequestParams(String.valueOf(mId)); // 字段转化为网络请求参数
        PayRequest<JSONObject> request = new PayRequest<JSONObject>(mFragActivity,
		new JsonRequestTransactor(params),
		new PayRequest.OnPayRequestFinishedListener<JSONObject>() {

                    @Override
		    public void onRequestFinished(boolean success, int statusCode, String msg, JSONObject json) {
			if (success) {
			    // mPorder is set before addOrder and onPlaceOrderSuccess because the purchase
			    // bundle and every later PayResult read it.
			    mPorder = json.optString("order"); // 保存订单号
			    addOrder(); // 记录订单
			    onPlaceOrderSuccess(json);
			} else {
			    if (statusCode == 4002) {
				// 平台存在同样的订单
				onTransactionFinished(PayResult.MarkRepeat);
			    } else {
				// 下单失败
				showOrderError(msg);
			    }
			}
		    }
		});
	request.request(RStringStr("m4399_rec_on_processing")); // 显示提示
    }

    // 检查是否安装了微信客户端和wxde_common
    public boolean preStartWechatPay() {
	// Returns true only when the client app is installed and wxde_common is usable. A missing app
	// only shows a toast. An unusable module starts checkIabApk with this as the upgrade listener,
	// and false is returned so the order is not uploaded in this call.
	boolean ret = false;
	int minVersionCode = RechargeSettings.getSettings().getIabMinVersion();
	String upgradeUrl = RechargeSettings.getSettings().getIabDownloadUrl();
	IabCheckController iabChecker = new IabCheckController(mFragActivity, minVersionCode, upgradeUrl);

	if (!iabChecker.installedWeixinApk()) {
	    Toast.makeText(mFragActivity, FtnnRes.RString("m4399_rec_wx_install_tips"), Toast.LENGTH_LONG).show();
	} else {
	    if (iabChecker.installedIabApkAvailable()) {
		// wxde_common is installed.
		ret = true;
	    } else {
		// 检查并升级wxde_common
                iabChecker.checkIabApk(this);
	    }
	}

	return ret;
    }

    @Override
    public void onIabUpgradeFinished(IabResult result) {
	// Only logs and, on failure, shows a toast; nothing here resumes the payment that
	// preStartWechatPay held back.
	if (result.getCode() != IabResult.IAB_OK) {
	    // 没有微信或wxde_common不可用等问题，直接返回
	    FtnnLog.v(TAG, "Update iab module failed: " + result.getMessage());
	    Toast.makeText(mFragActivity, result.getMessage(), Toast.LENGTH_SHORT).show();
	} else {
	    FtnnLog.v(TAG, "Update iab module success: " + result.getMessage());
	}
    }

    protected void onPlaceOrderSuccess(JSONObject json) {
	mIabHelper.setupIab(new IabListener.OnIabSetupFinishedListener() {
	    @Override
	    public void onIabSetupFinished(IabResult result) {
		FtnnLog.v(TAG, result.toString());
		// Default failure result with code 6002 and mPorder; each failure branch below only swaps
		// its message.
		PayResult pr = new PayResult(mId, 6002, FtnnRes.RStringStr("m4399_rec_wx_pay_failed"), mPorder, null);
		if (result.isSuccess()) {
		    // wxde_common与wxde_pay service绑定成功
		    FtnnLog.v(TAG, "Start IabService success.");

		    IabResult r = mIabHelper.checkIabSupported(String.valueOf(mId));
		    if (r.isSuccess()) {
			// 本系统环境下支持此支付方式
			FtnnLog.v(TAG, "If Iab support this channel? YES");
			// Passing WxPayImpl.this routes the purchase outcome to onIabPurchaseFinished.
			mIabHelper.launchPurchaseFlow(mFragActivity, buildSkuBundle(json), WxPayImpl.this);
			FtnnLog.v(TAG, "Launch purchasing flow and waiting for result...");
		    } else {
			// 此系统环境并不支持此付款方式
			pr.setMsg(RStringStr("m4399_rec_iab_support_error"));
			onTransactionFinished(pr);
		    }
		} else {
		    // wxde_pay service绑定失败
		    pr.setMsg(FtnnRes.RStringStr("m4399_rec_wx_pay_failed_start_error"));
		    onTransactionFinished(pr);
		}
	    }
	});
    }

    @Override
    public void onIabPurchaseFinished(IabResult iabResult) {
	FtnnLog.v(TAG, "^^^^^^^^^^^^^^^^^^^^^^^^");
	int code = iabResult.getCode();
	switch (code) {
	case IabResult.ErrCode.ERR_OK:
            PayResult pr = new PayResult(mId, 9000, iabResult.getMessage(), mPorder, null);
            onTransactionFinished(pr, true, false);
	    break;
	case IabResult.ErrCode.ERR_USER_CANCEL:
	    // Drops the order recorded by addOrder before reporting the cancellation.
	    removeOrder();
	    onTransactionFinished(PayResult.UserCancelled);
	    break;

	default:
	    // Other codes give a 6002 result with warm tips attached, and an empty module message
	    // falls back to the generic failure text. pr reuses the declaration from the ERR_OK case,
	    // since a switch body is one scope.
	    String eMsg = iabResult.getMessage();
	    if (TextUtils.isEmpty(eMsg)) {
		eMsg = FtnnRes.RStringStr("m4399_rec_wx_pay_failed");
	    }
	    String warmTips = RStringStr("m4399_rec_wx_pay_failed_warmtips");
	    pr = new PayResult(mId, 6002, eMsg, mPorder, warmTips);
            onTransactionFinished(pr);
	    break;
	}
    }

    /**
     * Missing JSON fields become empty strings, and a missing timestamp becomes "0". The subject
     * is URL-encoded as UTF-8, so "A B" becomes "A+B"; if encoding throws, the product key is left
     * out. signPurchase runs last so that it sees every field.
     */
    private Bundle buildSkuBundle(JSONObject json) {
	Bundle bundle = new Bundle();

	bundle.putString("channel", String.valueOf(mId));
	bundle.putString("sign", json.optString("sign", ""));
	bundle.putString("timestamp", String.valueOf(json.optLong("timestamp", 0)));
	bundle.putString("partnerid", json.optString("partnerid", ""));
	bundle.putString("noncestr", json.optString("noncestr", ""));
	bundle.putString("order", mPorder);
	bundle.putString("prepayid", json.optString("prepayid", ""));
	bundle.putString("package", json.optString("package", ""));
	bundle.putString("appid", json.optString("appid", ""));
	bundle.putString("money", mOrder.getMoney());
	try {
	    String encodeProduct = URLEncoder.encode(mOrder.getSubject(), "utf-8");
	    bundle.putString("product", encodeProduct);
	} catch (UnsupportedEncodingException e) {
	    e.printStackTrace();
	}
	SdkSecurity.signPurchase(bundle);
	return bundle;
    }

    @Override
    public void dispose() {
	// iab module unbinding.
	if (mIabHelper != null) {
	    mIabHelper.dispose();
	    mIabHelper = null;
	}
    }

    public static class WxPayImplCreator implements PayImplCreator {
	@Override
	public PayImpl create(FragmentActivity fragActivity, int id) {
	    return new WxPayImpl(fragActivity, id);
	}
    }
}
