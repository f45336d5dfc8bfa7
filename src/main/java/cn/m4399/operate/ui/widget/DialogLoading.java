/*
 * Shows download progress for a game update inside the common dialog. buildDialogInfo sets the
 * texts and the total size, then adds a progress view. onProgressStart resets the counters and
 * starts a Timer that posts a message every second. The download side reports bytes through
 * onProgressChanged, and the handler redraws the bar, the size and the speed. onProgressFinished
 * stops the timer and dismisses the dialog. Calls must follow this order, because each method uses
 * views and counters set up by the earlier ones.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 加载提示框
 */
public class DialogLoading extends DialogCommon {

	protected static final int TIME_TO_UPDATE = 0;
	protected static final String TAG = "DialogLoading";
	/**
	 * 文件总大小
	 */
	private long mTotalSize;
	private String mTotalSizeStr;
	/**
	 * Counters shared by onProgressChanged and the handler. mPreWritten holds the byte count at
	 * the last tick, so the difference between the two is the bytes written in the last second.
	 */
	private AtomicLong mWrittenSize;
	private AtomicLong mPreWritten;

	private Timer mTimer;
	/**
	 * This single task instance can be scheduled only once, so onProgressStart works once per
	 * dialog. The task runs on the Timer thread and only posts a message.
	 */
	private TimerTask mTimerTask = new TimerTask() {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(TIME_TO_UPDATE);
		}
	};

	/**
	 * Bound to the looper of the thread that constructs the dialog. After each redraw, the current
	 * count becomes the baseline for the next speed reading.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == TIME_TO_UPDATE) {
				updateProgress();
				mPreWritten.set(mWrittenSize.get());
			}
			return false;
		}
	});
	ProgressBar mProgressBar;
	private View mMainView;

	public DialogLoading(Context context) {
		super(context);
		setCanceledOnTouchOutside(false);
	}

	public void buildDialogInfo(GameUpgradeInfo info) {
		DialogInfo dialogInfo = createDialogInfo(info);
		buildDialog(dialogInfo);

		LinearLayout mainContent = (LinearLayout) mContent.findViewById(FtnnRes.RId("dialog_content"));
		final int layoutBottom = FtnnRes.RLayout("m4399_ope_dialog_downloading_item");
		mMainView = LayoutInflater.from(mContext).inflate(layoutBottom, null);
		mainContent.addView(mMainView);
	}

	private DialogInfo createDialogInfo(GameUpgradeInfo info) {
		if (info.isPatchPrimary()) {
			mTotalSizeStr = info.getPatchSize();
			// The patch size is a megabyte string; for example, "2.5" gives 2.5 × 1024 × 1024 =
			// 2621440 bytes.
			mTotalSize = (long) (Double.valueOf(mTotalSizeStr) * 1024 * 1024);
		} else {
			mTotalSize = info.getGameSizeByte();
			mTotalSizeStr = info.getGameSize();
		}
		String strTitle = FtnnRes
				.RStringStr("m4399_ope_dialog_update_title");
		String strCaption = FtnnRes
				.RStringStr("m4399_ope_dialog_downloding_msg");
		String strCancel = FtnnRes
				.RStringStr("m4399_ope_cancel");
		DialogCommon.DialogInfo dialogInfo = new DialogCommon.DialogInfo();
		dialogInfo.btnRes = new String[] {
				strCancel,
		};
		dialogInfo.cancelable = !info.isCompel();
		dialogInfo.msg = strCaption;
		dialogInfo.title = String.format(strTitle,
				info.getVersion());
		return dialogInfo;
	}

	public void onProgressStart() {
		mPreWritten = new AtomicLong(0);
		mWrittenSize = new AtomicLong(0);
		setSpeedText();
		setProgressText();

		mProgressBar = (ProgressBar) mMainView.findViewById(FtnnRes.RId("dialog_progress_bar"));
		mProgressBar.setMax(100);

		setProgress();

		mTimer = new Timer();
		mTimer.schedule(mTimerTask, 1 * 1000, 1 * 1000);
	}

	public void onProgressChanged(long writtenSize) {
		// The first report becomes the baseline, so bytes already present at the start (say 3 MB)
		// don't show up as speed in the first second.
		if (mPreWritten.get() == 0) {
			mPreWritten.set(writtenSize);
		}
		mWrittenSize.set(writtenSize);
	}

	public void onProgressFinished() {
		mTimer.cancel();
		mTimer = null;
		dismiss();
	}

	// 更新进度信息
	private void updateProgress() {
		setProgress();
		setProgressText();
		setSpeedText();
	}

	private void setProgress() {
		mProgressBar = (ProgressBar) mMainView.findViewById(FtnnRes.RId("dialog_progress_bar"));
		// mTotalSize must be non-zero, or the integer division throws. For example, 1310720 bytes
		// written of 2621440 gives 131072000 / 2621440 = 50.
		int progress = (int) (mWrittenSize.longValue() * 100 / mTotalSize);
		mProgressBar.setProgress(progress);
	}

	private void setProgressText() {
		TextView textview = (TextView) mMainView.findViewById(FtnnRes.RId("tv_download_size"));
		CharSequence text = String.format(Locale.US, "%.2fM/%sM",
				mWrittenSize.doubleValue() / 1024 / 1024, mTotalSizeStr);
		textview.setText(text);
	}

	private void setSpeedText() {
		// The bytes since the last tick, over a one-second period, shown in KB/s rounded to a
		// whole number.
		double delta = mWrittenSize.doubleValue() - mPreWritten.doubleValue();
		double speedKB = delta / 1024;
		TextView textview = (TextView) mMainView.findViewById(FtnnRes.RId("tv_download_status"));
		CharSequence text = String.format("%.0f KB/s", speedKB);
		textview.setText(text);
	}

	public void showFailForRetry(final OnRetryClickListener listener) {
		mLeftBtn.setVisibility(View.GONE);
		mNegativeButtonListener = null;

		// The retry label and handler are installed only when the right button was hidden. That
		// happens when the one-button layout used a negative listener. The listener must be
		// non-null.
		if (mRightBtn.getVisibility() == View.GONE) {
			mRightBtn.setVisibility(View.VISIBLE);
			mRightBtn.setText(FtnnRes.RStringStr("m4399_ope_retry"));
			mRightBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FtnnLog.d(TAG, "onPositive btn click in Loading dialog");
					listener.onRetry();
				}
			});
		}
	}

	public interface OnRetryClickListener {
		void onRetry();
	}

}
