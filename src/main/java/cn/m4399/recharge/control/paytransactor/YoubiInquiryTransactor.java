package cn.m4399.recharge.control.paytransactor;

import android.view.View;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.payimpl.YoubiImpl;
import cn.m4399.recharge.ui.widget.InquiryBar;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 优币页面的余额栏（inquiry_bar）：查询余额并显示，查到的余额留给 YoubiImpl 检查是否足够。
 */
public class YoubiInquiryTransactor {

    private InquiryBar mInquiryBar;

    public void initYoubiArea(View root) {
        // Null when the layout has no balance bar. updateYoubiArea then does nothing.
        mInquiryBar = (InquiryBar) root.findViewById(FtnnRes.RId("inquiry_bar"));
        if (mInquiryBar != null) {
            mInquiryBar.setInquiryPrefix(FtnnRes.RStringStr("m4399_rec_youbi_balance_prefix"));
            mInquiryBar.setInquirySuffix(FtnnRes.RStringStr("m4399_rec_youbi_balance_suffix"));
        }
    }

    public void updateYoubiArea(String uid, String token) {
        if (mInquiryBar == null) {
            return;
        }
        String gameUnion = RechargeSettings.getSettings().getGameUnion();
        // The balance arrives in the listener after this method has returned.
        mInquiryBar.startInquiry(uid, token, gameUnion, new InquiryBar.OnInquiryFinihsedListener() {

            @Override
            public void onInquiryFinished(boolean success, String msg, String youbiBalance) {
                if (success) {
                    YoubiImpl.setYbBalance(youbiBalance);
                } else {
                    // A failed inquiry stores the failure marker rather than keeping an earlier
                    // balance, so an old balance is not checked against.
                    YoubiImpl.setYbBalance(YoubiImpl.FailInquiryYoubi);
                }
            }
        });
    }
}
