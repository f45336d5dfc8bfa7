package cn.m4399.recharge.ui.fragment.concrete;

import cn.m4399.recharge.control.paytransactor.SmsRegulator;
import cn.m4399.recharge.provider.PayCONST;

public class SmsHitFragment extends NormalUnsupFragment {
    private SmsRegulator mTransationRegulator;
    
    @Override
    protected void initPage() {
        super.initPage();

        // Built in initPage, after super.initPage, so mRootView already holds the pay button whose
        // text is reset.
        mTransationRegulator = new SmsRegulator();
        mTransationRegulator.resetPayButtonText(mRootView);
    }

    @Override
    public void onPayButtonClicked() {
        // If current type is ensurable, to confirm whether to pay or not firstly,
        // otherwise, send request!
        if (mId == 80 || mId == 79
                || mId == PayCONST.SMS_EXTENTION) {
            mTransationRegulator.redirectToCfmFrag(mId, mOrder.getMoney(), mFragmentCallback);
        } else {
            super.onPayButtonClicked();
        }
    }
 
}
