/*
 * Shows a full-screen, untitled fragment dialog holding a web view that loads a fixed help page.
 * onCreateView inflates the page and then sets up the web view with scripts and zoom enabled. Its
 * web view client keeps one progress dialog on screen from the first page start until a page
 * finishes.
 */
package cn.m4399.recharge.ui.widget;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.common.ProgressDialog;
import cn.m4399.recharge.utils.common.FtnnRes;

public class FtnnHelpWebDialog extends DialogFragment {
	private View mRootView;
	private ProgressDialog mDialog;

	public static FtnnHelpWebDialog newInstance() {
		return new FtnnHelpWebDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The translucent full-screen theme lets the page fill the whole screen with no title bar.
		setStyle(DialogFragment.STYLE_NO_TITLE,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(
				FtnnRes.RLayout("m4399_rec_page_pay_web"), container, false);
		initWebview();
		return mRootView;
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

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Clearing the field after dismissing lets a later page start, such as a tapped
				// link, open a fresh progress dialog.
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// One progress dialog covers a redirect chain that starts several pages before one
				// finishes.
				if (mDialog == null) {
					mDialog = ProgressDialog.show(getActivity(),
							FtnnRes.RStringStr("m4399_rec_on_opening_web"));
				}
			}
		});
		// Loading begins while the view is still being built, before onCreateView returns it.
		webview.loadUrl("http://my.example/help/article-pay");
	}
}
