/*
 * Single-card payment page that inflates its own layout. When the pay button is pressed,
 * SingleCardRegulator checks the order against this page's inputs, and its result goes to the base
 * pay path.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.recharge.control.paytransactor.SingleCardRegulator;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;

/**
 * Single Card
 */
public class SingleCardHitFragment extends TypeFragment {
    protected final static String TAG = "SingleCardHitFragment";
    private SingleCardRegulator mTransactionRegulator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(RLayout("m4399_rec_page_unsup_single_card"),
                container, false);
        initPage();
        // Created after initPage; onPayButtonClicked dereferences it, so a pay click must not
        // arrive before onCreateView has returned.
        mTransactionRegulator = new SingleCardRegulator();
        
        return mRootView;
    }

    @Override
    public void onPayButtonClicked() {
        // Check the user's input, pay for an order, and then redirect.
        super.onPayButtonClicked(mTransactionRegulator.regulateOrder(mOrder, mRootView));
    }
}
