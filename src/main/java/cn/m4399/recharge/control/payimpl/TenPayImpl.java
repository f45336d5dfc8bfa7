package cn.m4399.recharge.control.payimpl;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.ordertransactor.JsonRequestTransactor;
import cn.m4399.recharge.control.payimpl.abs.PayImpl;
import cn.m4399.recharge.control.strategy.checkinput.LinearInputChecker;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.FragmentSwitcher;
import cn.m4399.recharge.model.callbacks.PayResulUrlParser;
import cn.m4399.recharge.model.order.CardOrder;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.provider.PayRequest;
import cn.m4399.recharge.provider.PayUrls;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnPayWebDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * 网页支付：下单后在 FtnnPayWebDialog 中打开支付页面，页面到达结果地址（ac=display）时向服务器
 * 查询订单并显示结果。充值卡订单（CardOrder）附带卡号和密码，页面不显示。
 */
public class TenPayImpl extends PayImpl {
    protected final static String TAG = "TenPayImpl";
    /** 卡类订单，其他订单为 null */
    private CardOrder mCardOrder;

    public TenPayImpl(FragmentActivity fragActivity, int dId) {
	super(fragActivity, dId);
	mInputChecker = new LinearInputChecker();
    }

    @Override
    public boolean transactor(PayOrder order, FragmentSwitcher switcher) {
	// super.transactor returns true when the order was refused, and the user has already been told
	// why. Only an accepted order is sent. This payment never leaves work to the caller, so it
	// always returns true.
	if (!super.transactor(order, switcher)) {
	    uploadParams(order);
	}
	return true;
    }

    @Override
    protected void cloneOrder(PayOrder order) {
	super.cloneOrder(order);

	// A non-card order resets the field. Otherwise a card number and password from an earlier
	// payment on this instance would go out with the next order.
	if (order instanceof CardOrder) {
	    mCardOrder = (CardOrder) order;
	} else {
	    mCardOrder = null;
	}
    }

    // 卡类订单连同卡号、密码一起检查
    @Override
    protected boolean checkOrder() {
	if (mCardOrder != null) {
	    // The card order itself is checked, not the mOrder copy, so the card number and password
	    // are checked along with the amount.
	    return checkOrder(mCardOrder);
	}
	return super.checkOrder();
    }

    @Override
    protected RequestParams orderToRequestParams(String payType) {
	RequestParams params = super.orderToRequestParams(payType);

	if (mCardOrder != null) {
	    params.put("card_serial", mCardOrder.getCardSerial());
	    params.put("card_password", mCardOrder.getCardPsword());
	}

	return params;
    }

    // 下单
    @Override
    protected void payRequest() {
	// mId serves as both the channel and the pay type the order is signed for.
	RequestParams params = orderToRequestParams(String.valueOf(mId));
	PayRequest<JSONObject> request = new PayRequest<JSONObject>(mFragActivity,
		new JsonRequestTransactor(params),
		new PayRequest.OnPayRequestFinishedListener<JSONObject>() {

		    @Override
		    public void onRequestFinished(boolean success, int statusCode, String msg,
			    JSONObject json) {
			FtnnLog.d(TAG, success + ": " + statusCode + ": " + json);
			// Status 5006 means the platform already has this order. No new order is stored, so
			// record is false.
			if (success) {
			    // mPorder must be set before addOrder, which stores the order under this number.
			    mPorder = json.optString("order"); // 保存订单号
			    addOrder(); // 记录订单
			    openPayPage(json.optString("url"));
			} else if (statusCode == 5006) {
			    // 平台存在同样的订单
			    onTransactionFinished(PayResult.MarkRepeat, false, false);
			} else {
			    // 下单失败
			    showOrderError(msg);
			}
		    }
		});
	request.request(RStringStr("m4399_rec_on_processing"));
    }

    private void openPayPage(String payUrl) {
	FtnnPayWebDialog webDialog = FtnnPayWebDialog.newInstance(mCardOrder != null, payUrl);
	webDialog.setPayResultParser(new PayResulUrlParser() {

	    @Override
	    public void parseResultUrl(String url) {
		FtnnLog.v(TAG, "parseResultUrl: " + url);
		// Reaching the result URL only ends the page. The outcome is taken from the server
		// inquiry, never from the URL.
		inquiryOrder();
	    }

	    @Override
	    public void onPayInWebAbnormal(int code, String description) {
		// inquire is true, so a console game's order still goes to the follow-up queue, even after
		// an abnormal page or a cancel.
		onTransactionFinished(new PayResult(mId, code, description, mPorder, null), true,
			true);
	    }

	    @Override
	    public void onParseCanceld() {
		onTransactionFinished(PayResult.UserCancelled, true, true);
	    }
	});
	webDialog.show(mFragActivity.getSupportFragmentManager(), "FtnnPayWebDialog");
    }

    /**
     * 页面只说明支付已结束，结果以服务器上订单的状态为准："order_stat" 为 "1" 表示已支付。
     */
    private void inquiryOrder() {
	RequestParams params = new RequestParams();
	params.put("order", mPorder);
	params.put("uid", mOrder.getUid());
	params.put("channel", String.valueOf(mId));

	PayRequest<JSONObject> request = new PayRequest<JSONObject>(mFragActivity,
		new JsonRequestTransactor(PayUrls.OnlineInquriyUrl, params),
		new PayRequest.OnPayRequestFinishedListener<JSONObject>() {

		    @Override
		    public void onRequestFinished(boolean success, int statusCode, String msg,
			    JSONObject json) {
			FtnnLog.d(TAG, "inquiry: " + success + ": " + statusCode + ": " + json);
			// A console uid check failure is reported twice, the second time as
			// REQUEST_FAIL; the first report already finished the payment.
			if (!success && statusCode == PayRequest.REQUEST_FAIL) {
			    return;
			}
			int code;
			if (success) {
			    // A missing "order_stat" reads as "" and gives 6002, the same as an unpaid order.
			    code = "1".equals(json.optString("order_stat")) ? 9000 : 6002;
			    msg = json.optString("msg");
			} else {
			    // On failure the request's status code becomes the result code, and the request's
			    // msg is kept.
			    code = statusCode;
			}
			// An empty message falls back to the code's own text.
			if (StringUtils.isEmpty(msg)) {
			    msg = null;
			}
			onTransactionFinished(new PayResult(mId, code, msg, mPorder, null), true,
				true);
		    }
		});
	request.request(RStringStr("m4399_rec_on_processing"));
    }

    public static class TenPayImplCreator implements PayImplCreator {
	@Override
	public PayImpl create(FragmentActivity fragActivity, int id) {
	    return new TenPayImpl(fragActivity, id);
	}
    }
}
