/*
 * Shows the confirm page for an SMS payment and starts the payment from it. initConfig looks up
 * the pay type and its PayImpl by the fragment's pay id, clones the current PayOrder and applies
 * the "money" argument. initPage then fills the fee, subject, hotline and guide texts from that
 * order and the pay type's payField. registerCallback wires the back area, both hotline texts, the
 * guide link and the pay button. On pay, the subject is stamped on the order, and
 * PayImpl.transactor runs it and pushes any result fragment through mFragmentCallback.
 */
package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.control.payimpl.abs.PayImpl;
import cn.m4399.recharge.control.payimpl.factory.PayImplFactory;
import cn.m4399.recharge.control.strategy.subject.SubjectAssembler;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.model.callbacks.FragmentSwitcher;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.provider.PayTypeVector;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.concrete.other.PayResultFragment;
import cn.m4399.recharge.utils.common.StringUtils;

public class SmsCfmFragment extends BaseFragment {
	/**
	 * Pixels added to the fee text's own size, since getTextSize and AbsoluteSizeSpan both work in
	 * pixels; a 30 px text gets a 40 px fee span.
	 */
	private static final float BOLD_EXTRA_SIZE = 10.0f;

	protected int mId;
	protected PayImpl mPayImpl;
	public PayType mPayType;

	/**
	 * Cloned from PayOrder.getOrder(); the money and subject on this page are set on the clone.
	 */
	protected PayOrder mOrder;
	protected String mUnit;
	protected String mSubject;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflated before initPage because the findViewById override below looks names up in
		// mRootView.
		mRootView = inflater.inflate(RLayout("m4399_rec_page_confirm_sms"),
				container, false);

		initPage();

		return mRootView;
	}

	@Override
	protected void initConfig() {
		mId = getPayId();
		mPayType = PayTypeVector.getPayType(mId);
		mPayImpl = PayImplFactory.createPayImpl(getActivity(), mId);

		mUnit = mPayType.payField.unit;

		// Initialize subject strategy
		mSubjectStrategy = SubjectAssembler.newStrategy();
		// 初始化支付订单
		mOrder = PayOrder.getOrder().clone();
		// 设置商品描述
		mSubject = mSubjectStrategy.assembleSubject(mOrder.getMoney());

		// 初始化订单金额
		try {
			// With no arguments getArguments() returns null, and the thrown exception is
			// swallowed, leaving the cloned order's money in place.
			String money = getArguments().getString("money");
			mOrder.setMoney(money);
		} catch (Exception e) {
		}
	}

	@Override
	protected void initPage() {
		resetBackAreaText();
		setTitle();
		setSumInidicator();
		setSubject();
		setTelNumText();
		setInsText();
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

	protected void setTitle() {
		// 标题
		TextView titleText = (TextView) findViewById("sdk_title");
		if (titleText != null) {
			titleText.setText(RString("m4399_rec_sms_cfm_title"));
		}
	}

	protected void setSumInidicator() {
		// 充值额度
		TextView feeText = (TextView) findViewById("sms_good_fee");
		if (feeText != null) {
			float boldSize = feeText.getTextSize() + BOLD_EXTRA_SIZE;

			String fee = mOrder.getMoney() + mUnit;
			CharacterStyle[] styles = {
					new ForegroundColorSpan(0xffff7f17),
					new AbsoluteSizeSpan((int) boldSize) };
			SpannableStringBuilder feeFmt = StringUtils.sectionFormat(fee,
					RStringStr("m4399_rec_sms_good_price"), styles);

			feeText.setText(feeFmt);
		}
	}

	protected void setSubject() {
		// 商品描述
		mSubject = mSubjectStrategy.assembleSubject(mOrder.getMoney());
		String subjectFmt = String.format(
				RStringStr("m4399_rec_sms_good_name"), mSubject);
		TextView subjectText = (TextView) mRootView.findViewById(RId("sms_good_name"));
		if (subjectText != null) {
			subjectText.setText(subjectFmt);
		}
	}

	protected void setTelNumText() {
		String tel = mPayType.payField.telNum;
		CharacterStyle[] styles = { new ForegroundColorSpan(0xff32beff),
				new UnderlineSpan() };
		SpannableStringBuilder telFmt = StringUtils.sectionFormat(tel,
				RStringStr("m4399_rec_sms_hotline"), styles);

		TextView telNumBodyText = (TextView) findViewById("sms_hotline");
		if (telNumBodyText != null && mPayType != null) {
			telNumBodyText.setText(telFmt);
		}

		TextView telNumFooterText = (TextView) findViewById("sdk_telephone");
		if (telNumFooterText != null && mPayType != null) {
			telNumFooterText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			telNumFooterText.setText(RStringStr("m4399_rec_hotline_4399"));
		}
	}

	protected void setInsText() {
		// 充值指南
		TextView linkedText = (TextView) findViewById("sdk_instruction");
		if (linkedText != null) {
			linkedText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			String link = mPayType.payField.insLink;
			// An empty link leaves the layout's own guide text in place, still underlined.
			if (!StringUtils.isEmpty(link)) {
				linkedText.setText(link);
			}
		}
	}

	@Override
	protected void registerCallback() {
		LinearLayout otherTypeArea = (LinearLayout) findViewById("other_type");
		if (otherTypeArea != null) {
			otherTypeArea.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Tapping the other-type area acts as the system back key, returning to the
					// previous page.
					getActivity().onBackPressed();
				}
			});
		}

		TextView smsTelText = (TextView) findViewById("sms_hotline");
		if (smsTelText != null) {
			smsTelText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Passes the pay type's raw number rather than the formatted text shown in
					// this view.
					SmsCfmFragment.this.onTelNumTextClicked(mPayType.payField.telNum);
				}
			});
		}

		TextView m4399TelText = (TextView) findViewById("sdk_telephone");
		if (m4399TelText != null) {
			m4399TelText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					TextView telText = (TextView) view;
					// This handler passes whatever text the footer view currently shows, which is
					// the resource string set in setTelNumText.
					SmsCfmFragment.this.onTelNumTextClicked(telText.getText().toString());
				}
			});
		}

		TextView insText = (TextView) findViewById("sdk_instruction");
		if (insText != null) {
			insText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					String message = mPayType.payField.intro;
					// The dialog title and the intro message both come from the pay type's
					// payField.
					SmsCfmFragment.this.onInstructionTextClicked(mPayType.payField.insTitle, message);
				}
			});
		}

		Button payButton = (Button) findViewById("goto_pay");
		if (payButton != null) {
			payButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onPayButtonClicked();
				}
			});
		}
	}

	protected void onPayButtonClicked() {
		// 给订单加上商品描述
		mOrder.setSubject(mSubject);

		// With no PayImpl for this pay id, the tap does nothing.
		if (mPayImpl != null) {
			mPayImpl.transactor(mOrder, new FragmentSwitcher() {
						@Override
						public void switchFragment(BaseFragment resultFrag,
								int fragId) {
							mFragmentCallback.pushResFragment(resultFrag,
									fragId);
						}

						@Override
						public void addResultFragment(
								PayResultFragment resultFrag, int fragId) {
							mFragmentCallback.pushResFragment(resultFrag,
									fragId);
						}
					});
		}
	}

	@Override
	protected View findViewById(String name) {
		// Turns a resource name into an id with RId and searches only this fragment's inflated
		// root, so mRootView must be set first.
		return mRootView.findViewById(RId(name));
	}
}
