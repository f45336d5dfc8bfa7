/*
 * Builds the payment result page from a PayResult passed in the arguments under "pay_result": a
 * success or failure icon set inline before the result message, optional warm tips, the order
 * number, the user identity and a help link that opens a web dialog. initConfig must run before
 * initPage, because initPage reads the pay type, result and identity it sets. Several text views
 * use their layout text as a format string that the result's value fills.
 */
package cn.m4399.recharge.ui.fragment.concrete.other;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.recharge.control.strategy.identity.UserIndicator;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.provider.PayTypeVector;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.FtnnHelpWebDialog;
import cn.m4399.recharge.utils.common.StringUtils;

public class PayResultFragment extends BaseFragment {

	protected static final String TAG = "PayResultFragment";
	/**
	 * The first seven characters are covered by the icon's ImageSpan; the trailing space stays
	 * visible as a gap before the message.
	 */
	private static final String PLACEHOLDER = "[image] ";

	/**
	 * The pay id from getPayId, used to look up mPayType.
	 */
	protected int mId;
	protected PayResult mPayResult;
	protected PayType mPayType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mRootView = inflater.inflate(RLayout("m4399_rec_page_pay_result"),
				container, false);
		initPage();

		return mRootView;
	}

	@Override
	protected void registerCallback() {
		super.registerCallback();

		TextView helpText = (TextView) findViewById("sdk_help_link");
		if (helpText != null) {
			helpText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onHelpTextClicked();
				}
			});
		}
	}

	@Override
	protected void initConfig() {
		mOrder = PayOrder.getOrder().clone();
		mId = getPayId();
		mPayType = PayTypeVector.getPayType(mId);

		/** Retrieve pay result */
		Bundle bundle = getArguments();
		// getArguments must be non-null and hold the result under this key; otherwise later calls
		// on mPayResult fail.
		mPayResult = bundle.getParcelable("pay_result");

		mPayIdentity = UserIndicator.newIndicator();
	}

	@Override
	protected void initPage() {
		setTitle();
		setResultInidicator();
		showWarmTips();
		setOrderInicator();
		setUserIndicator();
	}

	protected void setTitle() {
		TextView titleText = (TextView) findViewById("sdk_title");
		if (titleText != null) {
			// Requires the pay id to map to a pay type; a null mPayType fails here.
			titleText.setText(mPayType.payField.title);
		}
	}

	private void setResultInidicator() {
		int resId;
		if (mPayResult.success()) {
			resId = RDrawable("m4399_rec_pay_success");
		} else {
			resId = RDrawable("m4399_rec_pay_failed");
		}

		TextView resultText = (TextView) findViewById("pay_result");
		if (resultText != null) {
			// set image
			Drawable preImage = getResources().getDrawable(resId);
			// The icon is squared to the text size in pixels, e.g. a 42px font gives 42x42 bounds.
			int textSize = (int) resultText.getTextSize();
			preImage.setBounds(0, 0, textSize, textSize);
			ImageSpan span = new ImageSpan(preImage, ImageSpan.ALIGN_BASELINE);

			SpannableStringBuilder spannable = new SpannableStringBuilder(
					PLACEHOLDER + mPayResult.getMsg());
			// End index is length minus one, so with the 8-character placeholder the span covers
			// indices 0 to 7, excluding the space.
			spannable.setSpan(span, 0, PLACEHOLDER.length() - 1,
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			resultText.setText(spannable);
		}
	}

	private void showWarmTips() {
		String warmTips = mPayResult.getWarmTips();

		TextView warmTipText = (TextView) findViewById("warm_tip");
		TextView warmTipPortPrefix = (TextView) findViewById("warm_tip_port_prefix");

		// set warm tip visibility
		if (warmTipPortPrefix != null) {
			// The prefix and the tip text follow the same emptiness test, so they appear or hide
			// together.
			if (!StringUtils.isEmpty(warmTips)) {
				warmTipPortPrefix.setVisibility(View.VISIBLE);
			} else {
				warmTipPortPrefix.setVisibility(View.GONE);
			}
		}
		if (warmTipText != null) {
			if (!StringUtils.isEmpty(warmTips)) {
				// The layout's text is the template, e.g. a "%s" pattern filled with the tips.
				String fmter = warmTipText.getText().toString();
				String warmTipFmted = String.format(fmter, warmTips);
				warmTipText.setVisibility(View.VISIBLE);
				warmTipText.setText(warmTipFmted);
			} else {
				warmTipText.setVisibility(View.GONE);
			}
		}
	}

	private void setOrderInicator() {
		TextView eorderText = (TextView) findViewById("pay_eorder");
		String eorder = mPayResult.getEorder();
		// Not null-checked, so the layout must contain pay_eorder.
		String fmtStr = eorderText.getText().toString();
		if (!StringUtils.isEmpty(eorder)) {
			eorderText.setVisibility(View.VISIBLE);
			eorder = String.format(fmtStr, eorder);
			eorderText.setText(eorder);
		} else {
			// The prefix is only hidden here; when an order number exists it keeps its layout
			// visibility.
			TextView orderPrefix = (TextView) findViewById("pay_order_prefix");
			if (orderPrefix != null) {
				orderPrefix.setVisibility(View.GONE);
			}
			eorderText.setVisibility(View.GONE);
		}
	}

	private void setUserIndicator() {
		TextView userIdText = (TextView) findViewById("pay_identity");
		if (userIdText != null) {
			if (mPayIdentity.hasIdentity()) {
				userIdText.setVisibility(View.VISIBLE);
				userIdText.setText(mPayIdentity.assemble());
			} else {
				userIdText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Forward to help web dialog
	 */
	public void onHelpTextClicked() {
		FtnnHelpWebDialog helpWebDialog = FtnnHelpWebDialog.newInstance();
		// Requires the host activity to be a support FragmentActivity; the tag names the dialog in
		// that fragment manager.
		helpWebDialog.show(getActivity().getSupportFragmentManager(),
				"HelpWebDialog");
	}
}
