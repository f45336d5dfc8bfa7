/*
 * Shows a user's avatar, nickname, username and account type, plus a balance shown by an
 * InquiryBar, in one inflated layout. Both constructors run init, which caches the child views and
 * sends switch-user clicks to the listener. The setters fill in the texts, and the balance goes
 * through the bar with a prefix and a suffix label. setAccountType picks the visibility and the
 * icon from a type string.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.ui.widget.InquiryBar;
import cn.m4399.recharge.utils.common.FtnnRes;

public class UserInfoView extends LinearLayout {
	/**
	 * Receives switch-user button clicks; set through setOnUserInfoViewListener.
	 */
	public interface OnUserInfoViewListener {
		public void OnSwitchUserButtonClick();
	};

	private ImageView avatarImageView = null;
	private TextView nickNameTextView = null;
	private TextView userNameTextView = null;
	private ImageView accountTypeImageView = null;
	private InquiryBar youbiInquriyBar = null;
	private OnUserInfoViewListener mListener;

	public UserInfoView(Context context) {
		super(context);
		init(context);
	}

	public UserInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		View mainView = LayoutInflater.from(context).inflate(FtnnRes.RLayout("m4399_ope_view_user_info"), this);

		avatarImageView = (ImageView) mainView.findViewById(FtnnRes.RId("userinfo_avatar"));
		nickNameTextView = (TextView) mainView.findViewById(FtnnRes.RId("userinfo_nickname"));
		userNameTextView = (TextView) mainView.findViewById(FtnnRes.RId("userinfo_username"));
		Button switchUserButton = ((Button) mainView.findViewById(FtnnRes.RId("userinfo_switch_user")));
		accountTypeImageView = (ImageView) mainView.findViewById(FtnnRes.RId("userinfo_account_type"));
		youbiInquriyBar = (InquiryBar) mainView.findViewById(FtnnRes.RId("inquiry_bar"));

		// The listener is read when the button is clicked, so it may be set after construction.
		// Clicks before that do nothing.
		switchUserButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.OnSwitchUserButtonClick();
				}
			}
		});
	}

	public void setNickname(String nickname) {
		if (nickNameTextView != null) {
			nickNameTextView.setText(nickname);
		}
	}

	/**
	 * The labels are applied before the inquiry starts. uid, sessionId and client go to the bar
	 * unchanged, and the bar is given the listener for the result. Nothing happens if the bar was
	 * not found in the layout.
	 */
	public void inquiryYoubiBalance(String uid, String sessionId, String client, InquiryBar.OnInquiryFinihsedListener listener) {
		if (youbiInquriyBar != null) {
			youbiInquriyBar.setInquiryPrefix(FtnnRes.RStringStr("m4399_ope_usercenter_youbi_pre_label"));
			youbiInquriyBar.setInquirySuffix(FtnnRes.RStringStr("m4399_ope_usercenter_youbi_unit"));
			youbiInquriyBar.startInquiry(uid, sessionId, client, listener);
		}
	}

	public void setYoubiBalance(String youbiBalance) {
		youbiInquriyBar.setInquiryPrefix(FtnnRes.RStringStr("m4399_ope_usercenter_youbi_pre_label"));
		youbiInquriyBar.setInquirySuffix(FtnnRes.RStringStr("m4399_ope_usercenter_youbi_unit"));
		
		if (youbiInquriyBar != null) {
			youbiInquriyBar.setYoubiBalance(youbiBalance);
		}
	}

	public void setUsername(String username) {
		if (userNameTextView != null) {
			// The username is appended to a label string taken from resources.
			userNameTextView.setText(FtnnRes.RStringStr("m4399_ope_usercenter_username_label") + username);
		}
	}

	public ImageView getAvatarImageView() {
		return avatarImageView;
	}

	public void setOnUserInfoViewListener(OnUserInfoViewListener listener) {
		mListener = listener;
	}

	public void setAccountType(String accountType) {
		// accountType must be non-null. "4399" hides both the username and the icon. Otherwise
		// "qq" and "weibo" pick their own icons, and any other value gets the unknown icon.
		if (accountType.equals("4399")) {
			userNameTextView.setVisibility(GONE);
			accountTypeImageView.setVisibility(GONE);
		} else {
			userNameTextView.setVisibility(VISIBLE);
			accountTypeImageView.setVisibility(VISIBLE);
			if (accountType.equals("qq")) {
				accountTypeImageView.setImageResource(FtnnRes.RDrawable("m4399_ope_account_type_qq"));
			} else if (accountType.equals("weibo")) {
				accountTypeImageView.setImageResource(FtnnRes.RDrawable("m4399_ope_account_type_sina_weibo"));
			} else {
				accountTypeImageView.setImageResource(FtnnRes.RDrawable("m4399_ope_account_type_unknow"));
			}
		}
	}

}
