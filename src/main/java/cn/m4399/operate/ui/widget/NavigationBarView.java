/*
 * A custom bar that inflates its layout directly into itself and keeps references to the title
 * text and a right-hand view group. setTitle changes only the title.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

public class NavigationBarView extends LinearLayout {
	LinearLayout rightViewLayout = null;
	TextView titleTextView = null;

	public NavigationBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		// With this view as the root, inflate attaches the layout as children and returns this
		// view, so the lookups below search the attached layout.
		View mainView = LayoutInflater.from(context).inflate(FtnnRes.RLayout("m4399_ope_view_navigation_bar"), this);
		rightViewLayout = (LinearLayout) mainView.findViewById(FtnnRes.RId("navigation_right_view_group"));
		titleTextView = (TextView) mainView.findViewById(FtnnRes.RId("navigation_title"));
		
	}	
	
	public void setTitle(String title) {
		if (titleTextView != null) {
			titleTextView.setText(title);
		}
	}

}
