/*
 * Net-bank variant of TenPayImpl that adds the chosen bank code to the order request. cloneOrder
 * stores the code and orderToRequestParams sends it as pay_bank, so cloneOrder must run first.
 */
package cn.m4399.recharge.control.payimpl;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.payimpl.abs.PayImpl;
import cn.m4399.recharge.model.order.NetBankOrder;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.thirdparty.http.RequestParams;

public class WyPayImpl extends TenPayImpl {
    protected final static String TAG = "WyPayImpl";
    private String mBankCode;

    public WyPayImpl(FragmentActivity context, int dId) {
	super(context, dId);
    }

    @Override
    protected RequestParams orderToRequestParams(String payType) {
	RequestParams params = super.orderToRequestParams(payType);

	// Before cloneOrder runs, mBankCode is null.
	params.put("pay_bank", mBankCode);

	return params;
    }

    // 网银订单
    @Override
    protected void cloneOrder(PayOrder order) {
	super.cloneOrder(order);

	// Because of this cast, only a NetBankOrder may reach this class; any other PayOrder type
	// throws ClassCastException.
	NetBankOrder bankOrder = (NetBankOrder) order;
	mBankCode = bankOrder.getPayBank();
    }

    public static class WyPayImplCreator implements PayImplCreator {
	@Override
	public PayImpl create(FragmentActivity fragActivity, int id) {
	    return new WyPayImpl(fragActivity, id);
	}
    }
}
