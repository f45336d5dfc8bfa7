/*
 * Adds a WyRegulator after the base initPage so that resetPayButtonText sees the built page;
 * pressing pay always passes the id, money and callback to redirectCfmFramgnt, bypassing the base
 * pay path.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import cn.m4399.recharge.control.paytransactor.WyRegulator;

public class WyUnsupFragment extends NormalUnsupFragment {
    private WyRegulator mTransactionRegulator;

    @Override
    protected void initPage() {
        super.initPage();

        mTransactionRegulator = new WyRegulator();
        mTransactionRegulator.resetPayButtonText(mRootView);
    }

    @Override
    public void onPayButtonClicked() {
        mTransactionRegulator.redirectCfmFramgnt(mId, mOrder.getMoney(), mFragmentCallback);
    }
}
