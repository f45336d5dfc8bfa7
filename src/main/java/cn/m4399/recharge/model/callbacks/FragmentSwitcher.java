/*
 * Callback that swaps the shown fragment or adds a payment-result fragment, each under a given id.
 */
package cn.m4399.recharge.model.callbacks;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.concrete.other.PayResultFragment;

public interface FragmentSwitcher {
    void switchFragment(BaseFragment fragment, int id);

    void addResultFragment(PayResultFragment fragment, int id);

}
