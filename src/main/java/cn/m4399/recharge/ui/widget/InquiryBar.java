/*
 * Shows a bar that fetches a user's youbi balance and displays it in place of a spinning image.
 * The constructors inflate the layout and add the spinner and a hidden result text to its content
 * frame. startInquiry sends a silent request; when it finishes, the spinner is replaced by the
 * styled balance or a grey failure message, and then the listener is called. setYoubiBalance shows
 * a known balance without any request, and the prefix and suffix setters fill the texts around it.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.recharge.control.ordertransactor.YoubiInquiryTransactor;
import cn.m4399.recharge.provider.PayRequest;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

public class InquiryBar extends FrameLayout {
	protected static final String TAG = "InquiryBar";
	private ImageView mRotateImage;
	private FrameLayout mFramelayout;
	private TextView mResultText;
	private TextView mPrefixText;
	private TextView mSuffixText;
	/**
	 * Default size in pixels. It is replaced by the prefix text's size when the layout has a
	 * prefix view, so the balance matches the text around it.
	 */
	private float mTextSize = 18;
	
	public interface OnInquiryFinihsedListener {
		void onInquiryFinished(boolean success, String msg, String youbiBalance);
	}

	public InquiryBar(Context context) {
		super(context);
		initContentView(context);
	}

	public InquiryBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initContentView(context);
	}

	public InquiryBar(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		initContentView(context);
	}

	private void initContentView(Context context) {
		LayoutInflater.from(context).inflate(
				FtnnRes.RLayout("m4399_inquiry_bar"), this);
		mRotateImage = new ImageView(getContext());
		mRotateImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mRotateImage.setImageResource(FtnnRes.RDrawable("m4399_small_circle"));
		mFramelayout = (FrameLayout) findViewById(FtnnRes.RId("content"));
		mFramelayout.addView(mRotateImage);
		Animation anim = AnimationUtils.loadAnimation(getContext(),
				FtnnRes.RAnim("m4399_rec_loading_anim"));
		// The spinner starts rotating at construction and keeps turning until a result replaces
		// it.
		mRotateImage.startAnimation(anim);
		mPrefixText = (TextView) findViewById(FtnnRes.RId("content_prefix"));
		mSuffixText = (TextView) findViewById(FtnnRes.RId("content_suffix"));
		if (mPrefixText != null) {
			mTextSize = mPrefixText.getTextSize();
		}
		initResultText();
	}

	/**
	 * 初始化结果文案
	 */
	private void initResultText() {
		mResultText = new TextView(getContext());
		mResultText.setGravity(Gravity.CENTER);
		mResultText.setVisibility(View.GONE);
		mFramelayout.addView(mResultText);
	}

	/**
	 * 查询优币
	 * 
	 * @param uid
	 * @param accessToken
	 * @param gameUnion
	 * @param listener
	 */
	public void startInquiry(final String uid, final String accessToken,
			final String gameUnion, final OnInquiryFinihsedListener listener) {
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("token", accessToken);
		params.put("game_union", gameUnion);

		PayRequest<String> request = new PayRequest<String>(getContext(),
				new YoubiInquiryTransactor(params),
				new PayRequest.OnPayRequestFinishedListener<String>() {

					@Override
					public void onRequestFinished(boolean success,
							int statusCode, String msg, String youbiBalance) {
						if (success) {
							setYoubiText(youbiBalance);
						} else {
							setErrorText();
							Toast.makeText(InquiryBar.this.getContext(), msg, Toast.LENGTH_SHORT).show();
						}
						// The listener is called on both paths without a null check, so callers
						// must pass one.
						listener.onInquiryFinished(success, msg, youbiBalance);
					}
				});
		request.request(PayRequest.REQUEST_MODE_SILENT,
				FtnnRes.RStringStr("m4399_rec_fetching_youbi_balance"));
	}

	/**
	 * 显示优币余额
	 * 
	 * @param youbi
	 */
	private void setYoubiText(String youbi) {
		// The balance is drawn orange and bold at the prefix text's pixel size; for example, a 36
		// px prefix gives a 36 px balance.
		CharacterStyle[] styles = { new ForegroundColorSpan(0xFFFF7F17),
				new StyleSpan(Typeface.BOLD),
				new AbsoluteSizeSpan((int) mTextSize) };
		SpannableStringBuilder youbiFmt = StringUtils.sectionFormat(youbi,
				"%1s", styles);
		showInquiryResult(youbiFmt);
	}

	/**
	 * 查询失败
	 */
	private void setErrorText() {
		CharacterStyle[] styles = { new ForegroundColorSpan(0xFF999999) };
		SpannableStringBuilder eMsg = StringUtils.sectionFormat(FtnnRes
				.RStringStr("m4399_rec_inquiry_fail"), "%1s", styles);
		// On failure the prefix and suffix are hidden so only the failure message remains; the
		// setters below make them visible again.
		if (mPrefixText != null) {
			mPrefixText.setVisibility(View.GONE);
		}
		if (mSuffixText != null) {
			mSuffixText.setVisibility(View.GONE);
		}
		showInquiryResult(eMsg);
	}
	
	/**
	 * 显示查询结果
	 * 
	 * @param result
	 */
	private void showInquiryResult(SpannableStringBuilder result) {
		mRotateImage.clearAnimation();
		mRotateImage.setVisibility(View.GONE);
		if (mResultText != null) {
			// The cast to FrameLayout's LayoutParams holds because initResultText added this text
			// to a FrameLayout.
			LayoutParams lp = (LayoutParams) mResultText.getLayoutParams();
			lp.width = LayoutParams.WRAP_CONTENT;
			lp.height = LayoutParams.WRAP_CONTENT;
			lp.setMargins(0, 0, 0, 0);
			mResultText.setLayoutParams(lp);
			mResultText.setVisibility(View.VISIBLE);
			mResultText.setText(result);
			// setTextSize(11) uses sp units for the whole view; the balance's absolute-size span
			// overrides it for its own section.
			mResultText.setTextSize(11);
		}
	}
	
	/**
	 * 设置文案前缀
	 * 
	 * @param prefix
	 */
	public void setInquiryPrefix(String prefix) {
		if (mPrefixText != null) {
			mPrefixText.setVisibility(View.VISIBLE);
			mPrefixText.setText(prefix);
		}
	}
	
	/**
	 * 设置文案后缀
	 * 
	 * @param suffix
	 */
	public void setInquirySuffix(String suffix) {
		if (mSuffixText != null) {
			mSuffixText.setVisibility(View.VISIBLE);
			mSuffixText.setText(suffix);
		}
	}
	
	/**
	 * 直接设置充值余额
	 * 
	 * @param youbi
	 */
	public void setYoubiBalance(String youbi) {
		// This goes through the same path as a successful inquiry, so it also stops and hides the
		// spinner.
		setYoubiText(youbi);
	}

}
