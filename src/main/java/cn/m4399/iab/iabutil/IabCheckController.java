package cn.m4399.iab.iabutil;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.network.HttpStack;

import java.io.File;
import java.io.IOException;

/**
 * Checks WeChat and the payment helper app (wxde_common), and installs, downloads or upgrades the
 * helper through IabUpgradeDialog.
 */
public class IabCheckController {
    private static final String TAG = "IabCheckController";

    private static final String WEIXIN_PKG = "com.tencent.mm";
    private static final String IAB_PKG = "cn.m4399.securepayment";
    /** A complete download of the helper app, in the app's files dir. */
    private static final String LOCAL_APK_NAME = "m4399_iab.apk";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private Context mContext;
    private int mMinVersionCode;
    private String mUpgradeUrl;

    private IabListener.OnIabUpgradeFinishedListener mFinishedListener;
    private IabListener.IabUpgradeListener mUpgradeListener;

    /** Download progress and outcome go to the dialog on the main thread. */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because cancel() sets it on one thread and the download thread reads it.
     * mDownloading is reset on the main thread, so downloadIabApk belongs there too.
     */
    private volatile boolean mCancelled;
    private boolean mDownloading;

    public IabCheckController(Context context, int minVersionCode, String upgradeUrl) {
        mContext = context;
        mMinVersionCode = minVersionCode;
        mUpgradeUrl = upgradeUrl;
    }

    public boolean installedWeixinApk() {
        return getPackageInfo(WEIXIN_PKG) != null;
    }

    /**
     * The helper app is installed and its versionCode is at least the configured minimum.
     */
    public boolean installedIabApkAvailable() {
        PackageInfo pi = getPackageInfo(IAB_PKG);
        // An installed helper below the minimum versionCode counts as unavailable.
        return pi != null && pi.versionCode >= mMinVersionCode;
    }

    private PackageInfo getPackageInfo(String pkg) {
        try {
            // Flags 0 is enough, because only presence and versionCode are read.
            return mContext.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Picks the prompt (7 install the downloaded file, 8 download and install, 9 download and
     * upgrade) and shows it in an IabUpgradeDialog; the outcome goes to the listener.
     */
    public void checkIabApk(IabListener.OnIabUpgradeFinishedListener listener) {
        mFinishedListener = listener;

        int code;
        // The local apk only appears after a complete download has been renamed, so a leftover
        // .tmp file never leads to this choice. An existing file wins over what is installed.
        if (getLocalApkFile().isFile()) {
            code = IabResult.IAB_TO_INSTALL_LOCAL_APK;
        } else if (getPackageInfo(IAB_PKG) == null) {
            code = IabResult.IAB_TO_INSTALL_ONLINE_APK;
        } else {
            // Installed, whatever its version; this method does not compare versionCode itself.
            code = IabResult.IAB_TO_UPGRADE_ONLINE_APK;
        }
        FtnnLog.v(TAG, "Check iab apk: " + code);

        // Each check makes a new dialog, which replaces the previous upgrade listener.
        IabUpgradeDialog dialog = new IabUpgradeDialog(mContext, this);
        mUpgradeListener = dialog;
        mUpgradeListener.onCheckFinished(new IabResult(code, null));
    }

    /**
     * Starts the package installer on the downloaded file; that is the end of the upgrade as far
     * as this controller can follow it.
     */
    public void installLocalIabApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(getLocalApkFile()), APK_MIME_TYPE);
        // Needed because mContext may not be an Activity, and starting an activity from any other
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);

        // Reported as OK once the installer starts; the install itself is not observed. Nothing
        // here deletes the file, so a later check offers it again.
        onUpgradeFinished(IabResult.IAB_OK, "Installing " + getLocalApkFile());
    }

    /**
     * Downloads the helper app from the upgrade url on a worker thread into a temporary file,
     * renamed to the local apk once complete, reporting progress to the dialog.
     */
    public void downloadIabApk() {
        // Ignores a second start while a download runs, for example a repeated retry.
        if (mDownloading) {
            return;
        }
        mDownloading = true;
        // Clears a cancel left over from an earlier download, so it does not stop this one.
        mCancelled = false;
        mUpgradeListener.onDownloadStart();

        new Thread() {
            @Override
            public void run() {
                final File target = getLocalApkFile();
                // Downloading to a separate file keeps a partial download from ever looking like
                // the complete local apk.
                File tmp = new File(target.getPath() + ".tmp");
                boolean success = false;
                try {
                    success = HttpStack.newHttpStack().download(mUpgradeUrl, tmp,
                            new HttpStack.OnDownloadingListener() {
                                // With an unknown total, percent stays -1, which equals this start
                                // value, so no progress is posted at all.
                                private int mReportedPercent = -1;

                                @Override
                                public boolean onDownloading(long written, final int total) {
                                    if (mCancelled) {
                                        return false;
                                    }
                                    // An unknown length (-1) gives no percentage; otherwise the
                                    // dialog hears of each new whole percent only.
                                    int percent = total > 0 ? (int) (written * 100L / total) : -1;
                                    // For example, 3,000,000 of 8,000,000 bytes gives 37, and
                                    // nothing more is posted until 38 is reached.
                                    if (percent != mReportedPercent) {
                                        mReportedPercent = percent;
                                        final int current = (int) written;
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Checked again on the main thread, since cancel()
                                                // may run after this was posted.
                                                if (!mCancelled) {
                                                    mUpgradeListener.onDownloading(current, total);
                                                }
                                            }
                                        });
                                    }
                                    return true;
                                }
                            });
                    // A complete download is still discarded if cancelled meanwhile.
                    success = success && !mCancelled && tmp.renameTo(target);
                } catch (IOException e) {
                    FtnnLog.e(TAG, "Download iab apk failed: " + e);
                } finally {
                    if (!success) {
                        // Failed, cancelled or interrupted downloads leave no file behind.
                        tmp.delete();
                    }
                }

                final boolean downloaded = success;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reset on the main thread, after which retry can start a new download.
                        mDownloading = false;
                        // A cancelled download has already been reported by cancel().
                        if (mCancelled) {
                            return;
                        }
                        if (downloaded) {
                            mUpgradeListener.onDownloadFinished();
                        } else {
                            mUpgradeListener.onError(FtnnRes.RStringStr("m4399_rec_iab_download_failed"));
                        }
                    }
                });
            }
        }.start();
    }

    /** Stops a running download; the upgrade ends unfinished. */
    public void cancel() {
        mCancelled = true;
        // The listener hears of the cancel at once, not when the worker thread actually stops.
        onUpgradeFinished(IabResult.IAB_UPGRADE_ERROR, FtnnRes.RStringStr("m4399_rec_iab_upgrade_cancelled"));
    }

    /** Downloads again after an error. */
    public void retry() {
        downloadIabApk();
    }

    private File getLocalApkFile() {
        return new File(mContext.getFilesDir(), LOCAL_APK_NAME);
    }

    private void onUpgradeFinished(int code, String msg) {
        // Null until checkIabApk has run.
        if (mFinishedListener != null) {
            mFinishedListener.onIabUpgradeFinished(new IabResult(code, msg));
        }
    }
}
