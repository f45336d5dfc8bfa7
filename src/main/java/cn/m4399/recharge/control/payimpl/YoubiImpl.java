/*
 * Pays an order from a youbi balance held in one static field shared by all instances. checkOrder
 * adds a balance check to the base checks, and transactor uploads the order. payRequest posts the
 * exchange request, and parseResultJson turns its JSON reply into a PayResult. The static
 * inquiryYoubiImpl fetches a balance and only hands it to its listener; storing it is left to
 * setYbBalance, and clearYbBalance restores the uninquired marker.
 */
package cn.m4399.recharge.control.payimpl;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.ordertransactor.JsonRequestTransactor;
import cn.m4399.recharge.control.ordertransactor.YoubiInquiryTransactor;
import cn.m4399.recharge.control.payimpl.abs.PayImpl;
import cn.m4399.recharge.control.strategy.checkinput.LinearInputChecker;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.FragmentSwitcher;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.provider.PayRequest;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnToast;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

public class YoubiImpl extends PayImpl {
    protected final static String TAG = "YoubiImpl";
    public final static String UninquiryYoubi = "UninquiryYoubi";
    public final static String FailInquiryYoubi = "FailInquiryYoubi";
    public final static String AccountHasNoYoubi = "AccountHasNoYoubi";
    /**
     * Holds either a balance string or one of the three marker strings above; it starts as, and is
     * reset to, UninquiryYoubi.
     */
    protected static String mYbBalance = UninquiryYoubi; // default

    public YoubiImpl(FragmentActivity context, int dId) {
	super(context, dId);
        mInputChecker = new LinearInputChecker();
    }

    @Override
    protected boolean checkOrder() {
	boolean ok = super.checkOrder();
        if (ok) {
            // The balance check runs only when the base checks pass.
            ok = checkYoubiAfford(mOrder.getMoney());
	}
	return ok;
    }

    private boolean checkYoubiAfford(String payoffStr) {
	boolean ok;

	// Both strings are read as doubles, with 0 passed as the fallback. Example: balance "50" and
	// payoff "60" gives 60 > 50, so the shortage toast shows and false is returned; equal amounts
	// pass.
	double balance = StringUtils.str2Double(getYbBalance(), 0);
	double payoff = StringUtils.str2Double(payoffStr, 0);
	if (payoff > balance) {
	    FtnnToast.showToast(mFragActivity, FtnnRes.RString("m4399_rec_youbi_not_sufficient"), 2000);
	    ok = false;
	} else {
	    ok = true;
	}

	return ok;
    }

    @Override
    public boolean transactor(PayOrder order, FragmentSwitcher switcher) {
	// Uploads only when the base transactor returns false; always returns true.
	if (!super.transactor(order, switcher)) {
	    uploadParams(order);
	}
	return true;
    }

    // 网络请求
    @Override
    protected void payRequest() {
	// url and post params
	final RequestParams params = orderToRequestParams(String.valueOf(mId));
        PayRequest<JSONObject> request = new PayRequest<JSONObject>(mFragActivity, new JsonRequestTransactor(
                "https://m.example/pay/sdk_pay_notify.php?ac=exchange", params), new PayRequest.OnPayRequestFinishedListener<JSONObject>() {

            @Override
	    public void onRequestFinished(boolean success, int statusCode, String msg, JSONObject json) {
		FtnnLog.d(TAG, success + ": " + statusCode + ": " + json);
		if (success) {
		    parseResultJson(json);
		} else {
		    // Status 5006 ends with PayResult.MarkRepeat and both flags false; other failures show
		    // the server message.
		    if (statusCode == 5006) {
			onTransactionFinished(PayResult.MarkRepeat, false, false);
		    } else {
			showOrderError(msg);
		    }
		}
	    }
        });
        request.request(RStringStr("m4399_rec_exchanging_youbi"));
    }

    private void parseResultJson(JSONObject json) {
	int code;
	String eMsg = null;
	// A null reply gives code 7003 with an empty order number. Success needs order_stat "1" and
	// stat "success" together, and takes the number from ordernum. Anything else gives 7002 with
	// the number taken from order.
	if (json == null) {
	    // 充值失败
	    code = 7003;
	    mPorder = "";
	} else {
	    String orderStat = json.optString("order_stat");
	    String stat = json.optString("stat");
	    if (orderStat.equals("1") && stat.equals("success")) {
		code = 9000;
		mPorder = json.optString("ordernum");
	    } else {
		code = 7002;
		mPorder = json.optString("order");
		// optString returns an empty string for a missing key, so eMsg is non-null on this branch,
		// and getCodeMsg below is used only for the null and success cases.
		eMsg = json.optString("msg");
	    }
	}
	if (eMsg == null) {
	    eMsg = getCodeMsg(code);
	}

	PayResult result = new PayResult(mId, code, eMsg, mPorder, null);
	onTransactionFinished(result);
    }

    public static String getYbBalance() {
	return mYbBalance;
    }

    public static void setYbBalance(String ybBalance) {
	YoubiImpl.mYbBalance = ybBalance;
    }

    public static void clearYbBalance() {
	YoubiImpl.mYbBalance = UninquiryYoubi;
    }

    public static class YoubiImplCreator implements PayImplCreator {
	@Override
	public PayImpl create(FragmentActivity fragActivity, int id) {
	    return new YoubiImpl(fragActivity, id);
	}
    }

    // 查询游币余额
    public static void inquiryYoubiImpl(Context context, String uid, String accessToken, String gameUnion, int mode,
	    final OnInquiryYoubiFinishedListener listener) {
	RequestParams params = new RequestParams();
	params.put("uid", uid);
	params.put("token", accessToken);
	params.put("game_union", gameUnion);

	FtnnLog.v(TAG, "inquiryYoubiImpl params: " + params);
        PayRequest<String> request = new PayRequest<String>(context, new YoubiInquiryTransactor(params),
                new PayRequest.OnPayRequestFinishedListener<String>() {
                    @Override
	    public void onRequestFinished(boolean success, int statusCode, String msg, String youbiBalance) {
		listener.onInquiryYoubiFinished(success, statusCode, msg, youbiBalance);
	    }
        });
        // The mode is passed through to the request; the balance reaches the caller only through
        // the listener.
        request.request(mode, FtnnRes.RStringStr("m4399_rec_fetching_youbi_balance"));
    }

    public static interface OnInquiryYoubiFinishedListener {
	public void onInquiryYoubiFinished(boolean success, int statusCode, String msg, String youbiBalance);
    }
}
