package cn.m4399.recharge.control.paytransactor;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.SmsCfmFragment;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 短信页面：支付按钮文字，以及需要先确认的短信类型转到确认页面。
 */
public class SmsRegulator {

    public void resetPayButtonText(View root) {
        // Does nothing when the layout has no goto_pay button.
        Button payButton = (Button) root.findViewById(FtnnRes.RId("goto_pay"));
        if (payButton != null) {
            payButton.setText(FtnnRes.RStringStr("m4399_rec_next_step"));
        }
    }

    /**
     * The confirm page receives the amount through its arguments, keyed by "money".
     */
    public void redirectToCfmFrag(int id, String money, BaseFragment.PayFragmentCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString("money", money);

        // Each call makes a new confirm page. The id goes along so that the page belongs to this
        // pay type.
        BaseFragment newFrag = new SmsCfmFragment();
        newFrag.setArguments(bundle);
        callback.gotoCfmFragment(newFrag, id);
    }
}
