/*
 * Youbi page built on the parent's page setup. It inflates its own layout, runs the parent's
 * initPage, then lets YoubiInquiryTransactor set up the youbi area in that layout.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.recharge.control.paytransactor.YoubiInquiryTransactor;

/**
 * For unsupported youbi.
 */
public class YbUnsupFragment extends NormalUnsupFragment {

    protected final static String TAG = "YbUnsupFragment";

    protected YoubiInquiryTransactor mTransactionRegulator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(RLayout("m4399_rec_page_unsup_youbi"),
                container, false);
        
        initPage();
        mTransactionRegulator = new YoubiInquiryTransactor();
        // Init field of youbi
        mTransactionRegulator.initYoubiArea(mRootView);
        
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This needs the transactor created in onCreateView, so it relies on the Fragment
        // lifecycle calling onCreateView before onActivityCreated.
        super.onActivityCreated(savedInstanceState);
        // Request youbi data
        mTransactionRegulator.updateYoubiArea(mOrder.getUid(), mOrder.getToken());
    }
}
