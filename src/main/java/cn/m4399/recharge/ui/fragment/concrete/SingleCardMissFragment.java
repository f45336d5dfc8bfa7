/*
 * Single-card variant of the SMS sum page. The parent's onCreateView first builds its own page,
 * runs initPage and retitles that page's pay button; this class then swaps in a different layout
 * and runs initPage again on it. Paying skips the parent's id check and sends
 * SingleCardRegulator's result to the base pay path.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.recharge.control.paytransactor.SingleCardRegulator;

/**
 * Single Card
 */
public class SingleCardMissFragment extends SmsMissFragment {
    protected final static String TAG = "SingleCardMissFragment";
    private SingleCardRegulator mTransactionRegulator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(RLayout("m4399_rec_page_sup_single_card_miss"),
                container, false);
        initPage();
        mTransactionRegulator = new SingleCardRegulator();
        
        return mRootView;
    }

    @Override
    public void onPayButtonClicked() {
        // Check the user's input, pay for an order, and then redirect.
        super.onPayButtonClicked(mTransactionRegulator.regulateOrder(mOrder, mRootView));
    }
}
