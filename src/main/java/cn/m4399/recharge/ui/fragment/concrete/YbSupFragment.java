/*
 * Recommended-sum page with a youbi area. It inflates its own layout, builds the money input and
 * the grid through the parent's initPage, then sets up the youbi area with YoubiInquiryTransactor.
 * Once the activity exists, the area is refreshed with the order's uid and token.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.recharge.control.paytransactor.YoubiInquiryTransactor;

/**
 * For supported youbi.
 */
public class YbSupFragment extends NormalSupFragment {

    protected final static String TAG = "YbSupFragment";

    protected YoubiInquiryTransactor mTransactionRegulator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(RLayout("m4399_rec_page_sup_youbi"),
                container, false);

        initPage();
        // Must follow initPage, which assigns moneyEditText; the null check covers layouts that
        // have no input field.
        setMoneyEdittextHint();
        mTransactionRegulator = new YoubiInquiryTransactor();
        // Init field of youbi
        mTransactionRegulator.initYoubiArea(mRootView);

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Request youbi data
        mTransactionRegulator.updateYoubiArea(mOrder.getUid(),
                mOrder.getToken());
    }

    private void setMoneyEdittextHint() {
        if (moneyEditText != null)
            moneyEditText.setHint(RString("m4399_rec_youbi_edittext_hint"));
    }
}
