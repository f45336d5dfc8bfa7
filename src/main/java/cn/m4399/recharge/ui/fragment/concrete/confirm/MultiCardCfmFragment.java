/*
 * Builds the confirm page for paying with a multi-card. It inflates its own layout, lets
 * TypeFragment set up the order and pay type, then fills the card indicator and back-button text.
 * The amount comes from the fragment's "money" argument and is written into the shared mOrder in
 * initConfig. When pay is pressed, the typed serial and password are wrapped with mOrder in a
 * CardOrder and handed to TypeFragment's onPayButtonClicked(order).
 */
package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.recharge.model.order.CardOrder;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.utils.common.StringUtils;

public class MultiCardCfmFragment extends TypeFragment {
	protected static final String TAG = "MultiCardConfirmFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The view is inflated before initPage because every findViewById lookup in initPage
		// searches mRootView.
		mRootView = inflater.inflate(
				RLayout("m4399_rec_page_confirm_multi_card"), container, false);
		
		initPage();

		return mRootView;
	}

	@Override
	protected void initConfig() {
		super.initConfig();

		// 初始化订单金额
		try {
			// If the fragment has no arguments, getArguments() returns null, the call throws, the
			// exception is swallowed and the order keeps the money it already held.
			String money = getArguments().getString("money");
			mOrder.setMoney(money);
		} catch (Exception e) {
		}
	}

	@Override
	protected void initPage() {
		super.initPage();

		setCardIndicator();
		resetBackAreaText();
	}

	protected void setCardIndicator() {
		// 充值额度和序列号密码提示
		TextView cardIndicator = (TextView) findViewById("card_inidicator");
		if (cardIndicator != null) {
			// Styled text is built from the pay type's short name and the indicator template, with
			// one foreground colour span.
			CharacterStyle[] styles = { new ForegroundColorSpan(0xffff7f17) };
			SpannableStringBuilder shortNameFmt = StringUtils.sectionFormat(
					mPayType.payField.shortName,
					RStringStr("m4399_rec_multi_card_indicator"), styles);

			cardIndicator.setText(shortNameFmt);
		}
	}

	/**
	 * 重置回退键区文本
	 */
	private void resetBackAreaText() {
		// 标题
		TextView backAreaText = (TextView) findViewById("back_text");
		if (backAreaText != null) {
			backAreaText.setText(RStringStr("m4399_rec_previous_step"));
		}
	}

	@Override
	public void onPayButtonClicked() {
		// 获取充值号码和其密码
		String serial = null;
		// Each value stays null when its field is absent from the layout, so CardOrder can receive
		// a null serial or password.
		String psword = null;
		EditText serialEditText = (EditText) findViewById("serial");
		if (serialEditText != null) {
			serial = serialEditText.getText().toString();
		}
		EditText passwdEditText = (EditText) findViewById("passwd");
		if (passwdEditText != null) {
			psword = passwdEditText.getText().toString();
		}

		CardOrder cardOrder = new CardOrder(mOrder, serial, psword);
		// Start pay with card
		super.onPayButtonClicked(cardOrder);
	}
}
