package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 历史订单页面的“刷新订单”区域，不可刷新时变暗。
 */
public class RefreshOrderArea extends LinearLayout {

    /**
     * setEnabled does not reach the children, but the alpha dims the whole area, children
     * included.
     */
    public RefreshOrderArea(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRefreshable(boolean refreshable) {
        setEnabled(refreshable);
        setAlpha(refreshable ? 1.0f : 0.5f);
    }
}
