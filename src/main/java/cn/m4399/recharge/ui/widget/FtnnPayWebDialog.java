/*
 * Runs a payment page in a full-screen fragment dialog and reports the outcome to a result parser,
 * which the caller must set before the page loads. newInstance stores the card flag and the start
 * URL in the arguments. onCreate reads the flag; onCreateView builds the progress dialog, starts
 * loading the hidden web view and installs the back-key handler. PayWebViewClient checks each page
 * start: a URL holding a result keyword goes to the parser and closes the dialog, while other
 * pages show the progress dialog. mIsFinished is set when onPageError closes the dialog; after
 * that, any page start closes again and the back prompt no longer appears.
 */
package cn.m4399.recharge.ui.widget;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.common.BaseDialog;
import cn.m4399.common.ProgressDialog;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.PayResulUrlParser;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

public class FtnnPayWebDialog extends DialogFragment {
	protected static final String TAG = "PayWebDialog";
	private boolean mIsFinished = false;
	private boolean isCardType;
	private View mRootView;
	private PayResulUrlParser mParser;
	private ProgressDialog mDialog;

	/**
	 * isCardType selects the non-cancelable mode and the recharging progress text; url is the
	 * first page loaded.
	 */
	public static FtnnPayWebDialog newInstance(boolean isCardType, String url) {
		Bundle args = new Bundle();
		args.putBoolean("card_type", isCardType);
		args.putString("url", url);

		FtnnPayWebDialog pwd = new FtnnPayWebDialog();
		pwd.setArguments(args);
		return pwd;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		isCardType = getArguments().getBoolean("card_type");
		if (isCardType) {
			// Card payments cannot be cancelled by back or outside touch; the back handler below
			// leaves card pages alone.
			setCancelable(false);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(
				FtnnRes.RLayout("m4399_rec_page_pay_web"), container,
				false);
		initProgressInicator();
		initWebview();

		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(final DialogInterface page, int keycode, KeyEvent event) {
				// For non-card pages, a back-key release that is not a repeat, before the flow has
				// finished, opens a confirm prompt. Confirming cancels this page and tells the
				// parser the user cancelled; declining only closes the prompt. Returning true
				// consumes the key, so the default back action does not cancel the page.
				if (keycode == KeyEvent.KEYCODE_BACK && !isCardType) {
					if (event.getAction() == KeyEvent.ACTION_UP &&
							event.getRepeatCount() == 0 && !mIsFinished) {
						BaseDialog.Builder builder = new BaseDialog.Builder(getActivity())
								.setTitle(FtnnRes.RStringStr("m4399_rec_pay_web_promot"))
								.setCancelable(false)
								.setMessage(FtnnRes.RStringStr("m4399_rec_pay_web_message"))
								.setNegativeButton(FtnnRes.RStringStr("m4399_rec_pay_web_cancel"),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(FtnnRes.RStringStr("m4399_rec_pay_web_ok"),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												page.cancel();
												mParser.onParseCanceld();
											}
										});
						builder.build().show();

						return true;
					}
				}
				return false;
			}
		});

		return mRootView;
	}

	public void setPayResultParser(PayResulUrlParser parser) {
		mParser = parser;
	}



	private void initProgressInicator() {
		String msg = FtnnRes.RStringStr("m4399_rec_on_opening_web");
		if (isCardType) {
			msg =FtnnRes.RStringStr("m4399_rec_on_recharging");
		}
		// The progress dialog is created here but not shown. onPageStarted shows it and
		// onPageFinished hides it, so one instance serves every page.
		mDialog = new ProgressDialog(getActivity(), msg);
	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private void initWebview() {
		WebView webview = (WebView) mRootView.findViewById(FtnnRes
				.RId("pay_webview"));
		WebSettings settings = webview.getSettings();
		// 启用js
		settings.setJavaScriptEnabled(true);
		// 设置支持缩放
		settings.setSupportZoom(true);
		// 设置使用内置缩放机制
		settings.setBuiltInZoomControls(true);
		webview.setWebViewClient(new PayWebViewClient());
		// The web view stays hidden until a page finishes. For card payments it stays hidden
		// throughout, leaving only the progress dialog visible.
		webview.setVisibility(View.INVISIBLE);
		webview.loadUrl(getArguments().getString("url"));
	}

	/**
	 * 判断url中是否有指定的关键字
	 * 
	 * @param url
	 *            当前url
	 * @param keyword
	 *            关键字
	 * @return true 包含
	 */
	private boolean hasKeyword(String url, String keyword) {
		return StringUtils.hasKeyword(url, keyword);
	}

	private class PayWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			FtnnLog.d(TAG, "onPageStarted: " + url);
			// Once finished, any further navigation, such as a redirect still under way, is
			// stopped and the dialog is closed again.
			if (mIsFinished) {
				onPageError(view);
			} else {
				// The checks run in this order, so a URL holding both keywords is reported as
				// abnormal with code 4000 rather than parsed as a result.
				if (hasKeyword(url, "pay_info_display.php")) {
					int code = 4000;
					mParser.onPayInWebAbnormal(code,
							PayResult.getCodeMsgs(getActivity(), code));
					onPageError(view);
				} else if (hasKeyword(url, "ac=display")) {
					// 充值 返回
					mParser.parseResultUrl(url);
					onPageError(view);
				} else {
					if (mDialog != null && !mDialog.isShowing()) {
						mDialog.show();
					}
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (!isCardType) {
				view.setVisibility(View.VISIBLE);
			}
			if (mDialog != null) {
				mDialog.hide();
			}
			view.requestFocus();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// 证书校验失败时不继续加载
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			FtnnLog.v(TAG, "onReceivedError：" + failingUrl);
			int code = 7001;
			// Any load error is reported with code 7001 and the error description, and then ends
			// the flow.
			mParser.onPayInWebAbnormal(code, description);

			onPageError(view);
		}

		public void onPageError(WebView view) {
			view.stopLoading();
			if (mDialog != null) {
				mDialog.dismiss();
			}
			mIsFinished = true;
			dismiss();
		}

	}

}
