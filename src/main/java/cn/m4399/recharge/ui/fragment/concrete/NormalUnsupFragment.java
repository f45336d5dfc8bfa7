package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.recharge.ui.fragment.abs.TypeFragment;

/**
 * For an amount the pay type accepts as it is: the page shows the order and pays it.
 */
public class NormalUnsupFragment extends TypeFragment {

    protected final static String TAG = "NormalUnsupFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // super runs first for the base fragment's setup. The view it returns is discarded in
        // favour of this layout.
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mRootView = inflater.inflate(RLayout("m4399_rec_page_unsup_normal"),
                container, false);
        initPage();
        return mRootView;
    }
}
