package cn.m4399.recharge.control.paytransactor;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.WyCfmFragment;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 网银页面：支付总是先到选择银行的确认页面。
 */
public class WyRegulator {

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
    public void redirectCfmFramgnt(int id, String money, BaseFragment.PayFragmentCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString("money", money);

        // Each call makes a new confirm page. The id goes along so that the page belongs to this
        // pay type.
        BaseFragment newFrag = new WyCfmFragment();
        newFrag.setArguments(bundle);
        callback.gotoCfmFragment(newFrag, id);
    }
}
