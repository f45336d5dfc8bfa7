/*
 * Builds a styled, title-less dialog from a DialogInfo. buildDialog inflates one shared layout,
 * fills the title, the message and an optional logo, then shows zero, one or two buttons according
 * to the length of btnRes. Subclasses call buildDialog first, then reach into mContent to add
 * their own views or to change mLeftBtn and mRightBtn. Clicks go to the positive and negative
 * listener fields, which are read at click time. Only the one-button layout depends on which
 * listener is already set when buildDialog runs.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

public class DialogCommon extends Dialog {
	protected DialogInfo mDialogInfo;
	protected Context mContext;
	protected View mContent;

	protected ImageView mTitleLogo;
	protected TextView mTvTitle;
	protected TextView mTvMsg;
	protected Button mLeftBtn;
	protected Button mRightBtn;
	protected OnNegativeCilckListener mNegativeButtonListener;
	protected OnPositiveClickListener mPositiveButtonListener;
	private LinearLayout mTitleBar;

	public DialogInfo getDialogInfo() {
		return mDialogInfo;
	}

	/**
	 * Uses whatever listeners were set earlier through the setters. Each call inflates a fresh
	 * layout and replaces the old content and view references.
	 */
	public void buildDialog(DialogInfo info) {
		mDialogInfo = info;
		init();
		configTitleMsg();
		configBtn();
	}

	public void buildDialog(DialogInfo info, OnPositiveClickListener positiveClickListener,
	                        OnNegativeCilckListener negativeCilckListener) {
		// The listeners are stored before configBtn runs because, with one button, configBtn
		// chooses the button's side from which listener is non-null.
		mDialogInfo = info;
		mPositiveButtonListener = positiveClickListener;
		mNegativeButtonListener = negativeCilckListener;
		init();
		configTitleMsg();
		configBtn();
	}

	public void setPositiveBtnListener(OnPositiveClickListener positiveClickListener) {
		mPositiveButtonListener = positiveClickListener;
	}

	public void setNegativeBtnListenner(OnNegativeCilckListener negativeCilckListener) {
		mNegativeButtonListener = negativeCilckListener;
	}

	/**
	 * Only valid after buildDialog, since mTitleBar is found in configTitleMsg. The given view
	 * replaces the default title text and logo.
	 */
	public void setTitleBarView(View view) {
		mTitleBar.removeAllViews();
		mTitleBar.addView(view);
	}

	private void configTitleMsg() {
		mTitleBar = (LinearLayout) mContent.findViewById(FtnnRes.RId("dialog_title_container"));
		mTvMsg = (TextView) mContent.findViewById(FtnnRes.RId("tv_dialog_msg"));
		mTvTitle = (TextView) mTitleBar.findViewById(FtnnRes.RId("tv_dialog_title"));
		mTitleLogo = (ImageView) mTitleBar.findViewById(FtnnRes.RId("iv_dialog_title_logo"));
		mTvMsg.setText(mDialogInfo.msg);
		mTvTitle.setText(mDialogInfo.title);
		// A resource id of 0 means there is no logo, so the image view is hidden and takes no
		// space.
		if (mDialogInfo.titleLogoResID == 0) {
			mTitleLogo.setVisibility(View.GONE);
		} else {
			mTitleLogo.setVisibility(View.VISIBLE);
			mTitleLogo.setImageResource(mDialogInfo.titleLogoResID);
		}
	}

	protected void configBtn() {
		// btnRes must be non-null. With three or more entries, the default branch leaves both
		// buttons as the layout defines them.
		int btnCount = mDialogInfo.btnRes.length;
		mLeftBtn = (Button) mContent.findViewById(FtnnRes.RId("btn_dialog_left"));
		mRightBtn = (Button) mContent.findViewById(FtnnRes.RId("btn_dialog_right"));

		switch (btnCount) {
			case 0:
				mLeftBtn.setVisibility(View.GONE);
				mRightBtn.setVisibility(View.GONE);
				break;
			case 1:
				// One button: a negative listener puts it on the left and hides the right;
				// otherwise a positive listener puts it on the right. With neither listener, both
				// buttons stay as inflated and get no click handler.
				if (mNegativeButtonListener != null) {
					mRightBtn.setVisibility(View.GONE);
					mLeftBtn.setText(mDialogInfo.btnRes[0]);
					setLeftClickEvent();
				} else if (mPositiveButtonListener != null) {
					mLeftBtn.setVisibility(View.GONE);
					mRightBtn.setText(mDialogInfo.btnRes[0]);
					setRightClickEvent();
				}
				break;
			case 2:
				mLeftBtn.setVisibility(View.VISIBLE);
				mRightBtn.setVisibility(View.VISIBLE);
				mLeftBtn.setText(mDialogInfo.btnRes[0]);
				mRightBtn.setText(mDialogInfo.btnRes[1]);
				setRightClickEvent();
				setLeftClickEvent();
				break;

			default:
				break;
		}
	}

	/**
	 * The click reads mNegativeButtonListener at click time, so a later set or clear of the field
	 * changes what a click does; with none set the click does nothing.
	 */
	private void setLeftClickEvent() {
		mLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNegativeButtonListener != null) {
					mNegativeButtonListener.onNegativeClick();
				}
			}
		});
	}

	private void setRightClickEvent() {
		mRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPositiveButtonListener != null) {
					mPositiveButtonListener.onPositiveClick();
				}
			}
		});
	}


	public DialogCommon(final Context context) {
		super(context, FtnnRes.RStyle("m4399DialogStyle"));
		// The no-title feature is requested here, before init sets any content, because a window
		// feature must be requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = context;
	}

	@Override
	public void setContentView(int layoutResID) {

	}

	private void init() {
		LayoutInflater inflater = LayoutInflater.from(mContext);

		final int layout = FtnnRes.RLayout("m4399_ope_dialog_common");
		// Inflated with no parent, so the root layout params of the layout are not applied against
		// a container.
		mContent = inflater.inflate(layout, null);
		setContentView(mContent);

	}

	public View getContent() {
		return mContent;
	}


	public static class DialogInfo {
		public String title;
		public String msg;
		public int titleLogoResID;
		public boolean cancelable = true;
		public String[] btnRes;
	}

	public interface OnPositiveClickListener {
		void onPositiveClick();
	}

	public interface OnNegativeCilckListener {
		void onNegativeClick();
	}

}
