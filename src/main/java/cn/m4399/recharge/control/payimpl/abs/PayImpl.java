package cn.m4399.recharge.control.payimpl.abs;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.inquiry.InqDispatcher;
import cn.m4399.recharge.control.strategy.checkinput.LinearInputChecker;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.FragmentSwitcher;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.model.order.PayState;
import cn.m4399.recharge.provider.PayContext;
import cn.m4399.recharge.provider.PayRecord;
import cn.m4399.recharge.provider.db.OrderDBTransactor;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.ui.fragment.concrete.other.PayResultFragment;
import cn.m4399.recharge.ui.widget.FtnnToast;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 各支付方式的基类：检查订单、转为请求参数、记录订单，并在支付结束时显示结果页面。
 */
public abstract class PayImpl {
    protected static final String TAG = "PayImpl";

    protected int mId;
    protected FragmentActivity mFragActivity;
    /** 本次支付的订单副本 */
    protected PayOrder mOrder;
    /** 订单号 */
    protected String mPorder;
    protected LinearInputChecker mInputChecker;
    private FragmentSwitcher mSwitcher;

    public PayImpl(FragmentActivity fragActivity, int dId) {
	mFragActivity = fragActivity;
	mId = dId;
    }

    /**
     * @return true when the order was handled here (a refused order is told to the user and
     *         nothing is sent); false leaves the payment to the subclass
     */
    public boolean transactor(PayOrder order, FragmentSwitcher switcher) {
	// The switcher is stored before checking, because onTransactionFinished shows the result page
	// through it.
	mSwitcher = switcher;
	cloneOrder(order);

	if (!checkOrder()) {
	    return true;
	}
	return false;
    }

    /**
     * 支付使用订单的副本；副本的签名器取自共享订单，所以卡类订单的副本也能签名。
     */
    protected void cloneOrder(PayOrder order) {
	// The payment works on this copy. Later changes to the caller's order do not alter what is
	// sent or recorded.
	mOrder = order.clone();
    }

    protected boolean checkOrder() {
	return checkOrder(mOrder);
    }

    /**
     * The checker's message, if any, is toasted and the order refused.
     */
    protected boolean checkOrder(PayOrder order) {
	String eMsg = mInputChecker.checkOrder(order);
	if (eMsg != null) {
	    showOrderError(eMsg);
	    return false;
	}
	return true;
    }

    public boolean checkInputSum(String money) {
	return mInputChecker.checkSum(money);
    }

    protected void uploadParams(PayOrder order) {
	FtnnLog.v(TAG, "Upload order: " + mId + ", " + mOrder);
	payRequest();
    }

    protected abstract void payRequest();

    // 订单字段转化为网络请求参数
    protected RequestParams orderToRequestParams(String payType) {
	RequestParams params = new RequestParams();

	params.put("game_union", RechargeSettings.getSettings().getGameUnion());
	params.put("channel", payType);
	params.put("uid", mOrder.getUid());
	// Console games send only the uid as identity. Token, uname and server go only with online
	// games, matching what each signer covers.
	if (!RechargeSettings.getSettings().isConsoleGame()) {
	    params.put("token", mOrder.getToken());
	    params.put("uname", mOrder.getUname());
	    params.put("server", mOrder.getServer());
	}
	params.put("money", mOrder.getMoney());
	params.put("mark", mOrder.getMark());
	params.put("subject", mOrder.getSubject());
	params.put("extra", mOrder.getExtra());
	// The signature covers payType, the same value sent as "channel".
	params.put("sign", mOrder.sign(payType));
	params.put("device", PayContext.getPayContext().getDeviceInfo());

	return params;
    }

    // 记录订单，状态为处理中
    protected void addOrder() {
	// Requires mPorder to be set. The stored order is keyed by it and starts as processing.
	OrderDBTransactor.getInstance().insert(mOrder.toInnerOrder(mId, mPorder));
    }

    protected void removeOrder() {
	OrderDBTransactor.getInstance().deleteOrder(mPorder);
    }

    /**
     * The result is taken as final and recorded against the stored order.
     */
    protected void onTransactionFinished(PayResult result) {
	onTransactionFinished(result, false, true);
    }

    /**
     * Shows the result page and tells the game the outcome.
     *
     * @param inquire the outcome must still be confirmed by the server: a console game's order
     *            goes to the follow-up queue, which delivers the goods; an online game records it
     *            at once
     * @param record whether the stored order takes the result (false when there is no new
     *            order, e.g. a repeated mark)
     */
    protected void onTransactionFinished(PayResult result, boolean inquire, boolean record) {
	FtnnLog.v(TAG, "onTransactionFinished: " + result + ", " + inquire + ", " + record);

	// Counted on every finish, including a cancel or a failure.
	PayRecord.addPayTimes(mId);
	PayRecord.setPayFinished(true);

	// Without an order number, for example when ordering failed, no stored order is touched.
	if (!StringUtils.isEmpty(mPorder)) {
	    // For a console game the stored order is left as is here. The follow-up queue settles it.
	    if (inquire && RechargeSettings.getSettings().isConsoleGame()) {
		InqDispatcher.addInqOrder(mOrder.toInnerOrder(mId, mPorder));
	    } else if ((inquire || record) && result.success()) {
		OrderDBTransactor.getInstance().updateOrder(mPorder, PayState.SUCCESS.getId());
	    }
	}

	// The game is told before the result page is shown.
	RechargeCenter.getPayFinishedListener().onPayFinished(result.success(), result.getCode(),
		result.getMsg(), mOrder.toRechargeOrder(mId, mPorder));

	Bundle bundle = new Bundle();
	bundle.putParcelable("pay_result", result);
	PayResultFragment resultFrag = new PayResultFragment();
	resultFrag.setArguments(bundle);
	// mSwitcher is set only by transactor, so this requires transactor to have run first.
	mSwitcher.addResultFragment(resultFrag, mId);
    }

    protected void showOrderError(String msg) {
	FtnnToast.showToast(mFragActivity, msg, 2000);
    }

    protected String getCodeMsg(int code) {
	return PayResult.getCodeMsgs(mFragActivity, code);
    }

    public static String RStringStr(String name) {
	return FtnnRes.RStringStr(name);
    }

    /**
     * Releases what the payment holds; nothing here.
     */
    public void dispose() {
    }
}
