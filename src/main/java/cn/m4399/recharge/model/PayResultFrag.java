package cn.m4399.recharge.model;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

/**
 * 暂存的结果页面及其支付方式 id，等待下次 onResumeFragments 时显示。
 */
public class PayResultFrag {

    private BaseFragment fragment;
    /**
     * The pay type id of the payment whose result the fragment shows.
     */
    private int id;

    public PayResultFrag(BaseFragment fragment, int id) {
        this.fragment = fragment;
        this.id = id;
    }

    public BaseFragment getFragment() {
        return fragment;
    }

    public int getId() {
        return id;
    }
}
