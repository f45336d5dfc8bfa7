/*
 * Presents an available game update. setUpgradeInfo builds a two-button dialog, with "next time"
 * on the left and "update" or "install" on the right, and adds a panel with the date and the
 * download size. showForceDialog hides the left button and blocks cancelling, while
 * showNormalDialog shows the left button. Both need setUpgradeInfo first. For a compulsory update,
 * pressing back twice within two seconds ends the process.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 软件版本更新提示框
 */
public class DialogUpdate extends DialogCommon {

	private static final long TIME_BACK_CLICK_SHOLD = 2000; // 返回键点击判定间隔，毫秒级
															// 此时间内点击2次以上则强制退出
	private int mBackClick = 0;

	private GameUpgradeInfo mUpgradeInfo;

	public DialogUpdate(Context context) {
		super(context);
		setCanceledOnTouchOutside(false);
	}

	Handler mHandler = new Handler();

	/**
	 * Each back press posts this runnable after 2000 ms, and each run counts itself. For example,
	 * presses at 0 s and 1 s make mBackClick 2 when the first run has counted only 1, so the
	 * counts differ and the process exits. Presses further apart keep both counts equal.
	 */
	private Runnable mBackHanlderRunnable = new Runnable() {
		private int mBackClickRun = 0;

		@Override
		public void run() {
			mBackClickRun++;
			if (mBackClick != mBackClickRun) {
				System.exit(0);
			}
		}

	};

	private void parseGameUpgradeInfoToDialog(GameUpgradeInfo info) {
		mUpgradeInfo = info;

		String strTitleIDName, strBtnIDName;
		DialogInfo dialogInfo = new DialogInfo();
		// An existing local APK switches the title and the right button from update wording to
		// install wording.
		if (info.haveLocalApk()) {
			strBtnIDName = "m4399_ope_install_now";
			strTitleIDName = "m4399_ope_dialog_install_title";

		} else {
			strBtnIDName = "m4399_ope_update_now";
			strTitleIDName = "m4399_ope_dialog_update_title";
		}

		dialogInfo.title = String.format(FtnnRes.RStringStr(strTitleIDName),
				info.getVersion());
		dialogInfo.msg = info.getUpdateMsg();

		String btnUpgradeNow = FtnnRes.RStringStr(strBtnIDName);
		String btnUpgradeNext = FtnnRes
				.RStringStr("m4399_ope_action_next_time");

		// Index 0 goes to the left (negative) button and index 1 to the right (positive) button.
		dialogInfo.btnRes = new String[] { btnUpgradeNext, btnUpgradeNow };
		buildDialog(dialogInfo);

		LinearLayout mainContent = (LinearLayout) mContent.findViewById(FtnnRes.RId("dialog_content"));
		final int layoutBottom = FtnnRes.RLayout("m4399_ope_dialog_update_content");
		View bottomContent = LayoutInflater.from(mContext).inflate(
				layoutBottom, null);
		mainContent.addView(bottomContent);
		buildBottomBarContent(bottomContent, info);

	}

	private void buildBottomBarContent(View view, GameUpgradeInfo info) {
		TextView tvUpgradeTime = (TextView) view
				.findViewById(FtnnRes.RId("m4399_ope_dialog_update_time"));
		TextView tvUpgradeSize = (TextView) view
				.findViewById(FtnnRes.RId("dialog_content_size"));
		TextView tvUpgradeSizeOriginal = (TextView) view
				.findViewById(FtnnRes.RId("dialog_content_size_original"));

		CharSequence strTime = String.format(
				FtnnRes.RStringStr("m4399_ope_dialog_update_time"), info.getDate());
		tvUpgradeTime.setText(strTime);

		// 大小显示
		boolean isPatchPrimary = info.isPatchPrimary();
		String sizeStr = isPatchPrimary ? info.getPatchSize() : info.getGameSize();
		// Sizes arrive as megabyte strings and must parse as numbers, or Float.valueOf throws.
		float realSize = Float.valueOf(sizeStr);
		Log.v("DialogUpdate~~~~~~~~~~~~~~~~~~", "~~~~~~" + isPatchPrimary);
		Log.v("DialogUpdate~~~~~~~~~~~~~~~~~~", "~~~~~~getPatchSize() : " + info.getPatchSize());
		Log.v("DialogUpdate~~~~~~~~~~~~~~~~~~", "~~~~~~getGameSize() : " + info.getGameSize());

		// When a patch is used, the full game size is shown struck through. For "(12.3M)", the
		// span runs from index 1 to 6, which leaves the parentheses unstruck.
		if (isPatchPrimary) {
			float originalSize = Float.valueOf(info.getGameSize());
			CharSequence strOriginalSize = String.format("(%.1fM)", originalSize);
			SpannableString sp = new SpannableString(strOriginalSize);
			sp.setSpan(new StrikethroughSpan(), 1, strOriginalSize.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvUpgradeSizeOriginal.setText(sp);
		}

		String strSize = info.haveLocalApk()
				? "%.1fM(\u4e0b\u8f7d\u5b8c\u6210)"
				: "%.1fM";
		CharSequence strContent = String.format(strSize, realSize);
		tvUpgradeSize.setText(strContent);

	}

	public void setUpgradeInfo(GameUpgradeInfo info) {
		parseGameUpgradeInfoToDialog(info);
	}

	public void showForceDialog() {
		mLeftBtn.setVisibility(View.GONE);
		// With cancel off, Dialog.onBackPressed no longer closes the dialog.
		setCancelable(false);
		show();
	}

	public void showNormalDialog() {
		mLeftBtn.setVisibility(View.VISIBLE);
		show();
	}

	@Override
	public void onBackPressed() {
		// 强制更新
		if (mUpgradeInfo != null && mUpgradeInfo.isCompel()) {
			Toast toast = Toast.makeText(mContext,
					FtnnRes.RStringStr("m4399_ope_update_force_hint"),
					Toast.LENGTH_SHORT);
			toast.show();
			mBackClick++;
			mHandler.postDelayed(mBackHanlderRunnable, TIME_BACK_CLICK_SHOLD);
		}
		super.onBackPressed();
	}

}
