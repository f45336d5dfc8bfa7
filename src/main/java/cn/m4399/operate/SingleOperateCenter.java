package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.control.initilize.SingleInitilizer;
import cn.m4399.operate.control.recharge.SingleRechargeHelper;
import cn.m4399.operate.control.update.CheckController;
import cn.m4399.operate.control.update.RetryPolicy;
import cn.m4399.operate.model.ApkCheckResult;
import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.operate.model.callback.Callbacks;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.operate.ui.widget.DialogCommon;
import cn.m4399.operate.ui.widget.DialogErrorMsg;
import cn.m4399.operate.ui.widget.DialogLoading;
import cn.m4399.operate.ui.widget.DialogUpdate;
import cn.m4399.operate.utils.MD5;
import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.provider.PayContext;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.network.HttpStack;

import io.sigpipe.jbsdiff.Patch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * 单机游戏接入入口.
 * <p>
 * 游戏先调用 {@link #init}, 之后可以 {@link #recharge} 充值和 {@link #checkUpdate} 检查更新.
 */
public class SingleOperateCenter {
    private static final String TAG = "SingleOperateCenter";

    /**
     * Created lazily; getInstance is synchronized so that concurrent callers share one instance.
     */
    private static SingleOperateCenter sInstance;

    private SingleRechargeHelper mRechargeHelper;
    /**
     * Kept so a value set before init reaches the helper created there.
     */
    private boolean mSupportExcess;

    private SingleOperateCenter() {
    }

    public static synchronized SingleOperateCenter getInstance() {
        if (sInstance == null) {
            sInstance = new SingleOperateCenter();
        }
        return sInstance;
    }

    public void init(Activity activity, OperateCenterConfig config, SingleRechargeListener rechargeListener) {
        init(activity, config, rechargeListener, null);
    }

    /**
     * Reads the device and game information, asks the game center for the udid and loads the sdk
     * config, which sets up recharging. A failed config load is only logged; the next recharge
     * loads it again.
     * 
     * @param initListener gets the sdk config once loaded, may be null
     */
    public void init(Activity activity, OperateCenterConfig config,
            SingleRechargeListener rechargeListener, final OnInitFinishedListener initListener) {
        // A null config here makes getConfig() return null from then on.
        OperateCenterConfig.sConfig = config;

        // Resources and the application context must be there before SDKEnvironment reads its
        // stored properties.
        Context appContext = activity.getApplicationContext();
        FtnnRes.init(appContext);
        PayContext.getPayContext().load(appContext);

        SDKEnvironment env = SDKEnvironment.getInstance();
        env.getDeviceInfo().initDeviceInfo(appContext);
        env.getGameInfo().initGameInfo(appContext);

        // Calling init again replaces the helper and its recharge listener.
        mRechargeHelper = new SingleRechargeHelper(activity, rechargeListener);
        // Applies a setSupportExcess call made before init.
        mRechargeHelper.setSupportExcess(mSupportExcess);

        new SingleInitilizer(appContext).initilize(new Callbacks.OnSdkInitFinishedListener() {
            @Override
            public void onConfigInited(JSONObject sdkConfig) {
                FtnnLog.v(TAG, "Sdk config loaded: " + sdkConfig);
                mRechargeHelper.init(sdkConfig);
                if (initListener != null) {
                    initListener.onInitFinished(sdkConfig);
                }
            }
        });
    }

    /**
     * Must follow init. The result goes to the SingleRechargeListener given to init.
     * 
     * @param money 金额, 元
     * @param subject 商品名称
     */
    public void recharge(Context context, String money, String subject) {
        // Before init mRechargeHelper is null, so this throws NullPointerException.
        mRechargeHelper.recharge(context, money, subject);
    }

    /**
     * @param extra 游戏自定义数据, 随订单发送
     */
    public void recharge(Context context, String money, String subject, String extra) {
        mRechargeHelper.recharge(context, money, subject, extra);
    }

    /**
     * Whether an amount outside a channel's allowed amounts may still be paid through it.
     */
    public void setSupportExcess(boolean supportExcess) {
        mSupportExcess = supportExcess;
        // Before init the value is only stored; init passes it on.
        if (mRechargeHelper != null) {
            mRechargeHelper.setSupportExcess(supportExcess);
        }
    }

    /**
     * Checks for a newer build of the game, must follow init. The listener gets the result; an
     * update is offered in DialogUpdate (download with DialogLoading, then the package installer),
     * and an error is shown in DialogErrorMsg.
     * 
     * @param context an Activity, for the dialogs
     * @param listener may be null
     */
    public void checkUpdate(final Context context, final OnCheckUpgradeListener listener) {
        // A one-element array lets the listener reach the controller built in the same statement.
        // A local variable could not be referenced inside its own initializer.
        final CheckController[] controller = new CheckController[1];
        controller[0] = new CheckController(context, new CheckController.OnCheckFinishedInternalListener() {
            @Override
            public void onCheckFinished(ApkCheckResult result) {
                FtnnLog.v(TAG, "Check update finished: " + result);
                if (listener != null) {
                    // The game hears the result before any dialog appears.
                    listener.onCheckFinished(result.toUpgradeInfo());
                }

                int code = result.getCode();
                if (code == ApkCheckResult.APK_CHECK_NEED_UPDATE) {
                    new UpgradeFlow(context, result.getUpgradeInfo(), controller[0].getApkPath())
                            .showUpdateDialog();
                } else if (code != ApkCheckResult.APK_CHECK_NO_UPDATE) {
                    new DialogErrorMsg(context, code, result.getMsg()).show();
                }
            }
        }, new Handler(Looper.getMainLooper()));
        controller[0].doCheck();
    }

    /**
     * From the update dialog to the installer: downloads the full package, or the patch which is
     * then applied to the installed APK, into the work directory, checks its md5 and starts the
     * package installer on it.
     */
    private static class UpgradeFlow {
        private final Context mContext;
        private final GameUpgradeInfo mInfo;
        private final String mInstalledApk;
        /**
         * Worker results are posted here, so dialogs are only touched on the main thread.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final RetryPolicy mRetryPolicy = new RetryPolicy();

        private DialogLoading mLoading;
        /**
         * Volatile because cancel() sets it on the main thread and fetch reads it on the download
         * thread.
         */
        private volatile boolean mCancelled;
        private boolean mDownloading;
        /**
         * Cancel, success and final failure can all reach finishProgress; this flag keeps
         * onProgressFinished to a single call.
         */
        private boolean mProgressFinished;

        UpgradeFlow(Context context, GameUpgradeInfo info, String installedApk) {
            mContext = context;
            mInfo = info;
            mInstalledApk = installedApk;
        }

        void showUpdateDialog() {
            final DialogUpdate dialog = new DialogUpdate(mContext);
            dialog.setUpgradeInfo(mInfo);
            dialog.setNegativeBtnListenner(new DialogCommon.OnNegativeCilckListener() {
                @Override
                public void onNegativeClick() {
                    dialog.dismiss();
                }
            });
            dialog.setPositiveBtnListener(new DialogCommon.OnPositiveClickListener() {
                @Override
                public void onPositiveClick() {
                    dialog.dismiss();
                    // A package already in place skips the download.
                    if (mInfo.haveLocalApk()) {
                        install();
                    } else {
                        startDownload();
                    }
                }
            });

            if (mInfo.isCompel()) {
                dialog.showForceDialog();
            } else {
                dialog.showNormalDialog();
            }
        }

        private void startDownload() {
            mLoading = new DialogLoading(mContext);
            // Set before building, so the dialog's single button is the left "cancel" one, which
            // showFailForRetry later swaps for "retry".
            mLoading.setNegativeBtnListenner(new DialogCommon.OnNegativeCilckListener() {
                @Override
                public void onNegativeClick() {
                    cancel();
                }
            });
            mLoading.buildDialogInfo(mInfo);
            mLoading.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel();
                }
            });
            mLoading.show();
            // Progress starts before the worker thread does.
            mLoading.onProgressStart();

            download();
        }

        /** A forced update cannot be left: its update dialog comes back. */
        private void cancel() {
            mCancelled = true;
            finishProgress();
            // A forced update cannot be dismissed: every cancel reopens the update dialog.
            if (mInfo.isCompel()) {
                showUpdateDialog();
            }
        }

        private void finishProgress() {
            if (!mProgressFinished) {
                mProgressFinished = true;
                mLoading.onProgressFinished();
            }
        }

        private void download() {
            mDownloading = true;
            new Thread() {
                @Override
                public void run() {
                    final boolean success = downloadImpl();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mDownloading = false;
                            // The result of a cancelled download is dropped, since cancel() has
                            // already closed the progress.
                            if (!mCancelled) {
                                onDownloadFinished(success);
                            }
                        }
                    });
                }
            }.start();
        }

        private void onDownloadFinished(boolean success) {
            if (success) {
                finishProgress();
                install();
            } else if (mRetryPolicy.hasAttemptRemaining()) {
                mLoading.showFailForRetry(new DialogLoading.OnRetryClickListener() {
                    @Override
                    public void onRetry() {
                        // Ignores a retry tap while a download is still running.
                        if (!mDownloading) {
                            mRetryPolicy.retry();
                            // Shown progress restarts from zero for the new attempt.
                            mLoading.onProgressChanged(0);
                            download();
                        }
                    }
                });
            } else {
                // Attempts are used up, so progress is closed and a network error is shown
                // instead.
                finishProgress();
                new DialogErrorMsg(mContext, ApkCheckResult.APK_CHECK_UNKNOWN_ERROR,
                        FtnnRes.RStringStr("m4399_ope_update_result_network_error")).show();
            }
        }

        /**
         * Worker thread.
         * 
         * @return true when the full package is in place with the expected md5
         */
        private boolean downloadImpl() {
            File apk = mInfo.getApkFile();
            try {
                // Patch path: the patch is downloaded and applied with bsdiff to the installed
                // APK. The result must still match the full package's md5 checked below.
                if (mInfo.isPatchPrimary()) {
                    File patch = mInfo.getPatchFile();
                    if (!fetch(mInfo.getPatchUrl(), patch)) {
                        return false;
                    }
                    // The installed APK and the patch are both held fully in memory while
                    // patching.
                    byte[] oldApk = readAll(new File(mInstalledApk));
                    byte[] patchData = readAll(patch);
                    OutputStream out = new FileOutputStream(apk);
                    try {
                        // Closing in finally keeps the output stream from staying open when
                        // patching throws.
                        Patch.patch(oldApk, patchData, out);
                    } finally {
                        out.close();
                    }
                    // Deleted only after a successful patch; on an exception the patch file stays
                    // and the apk is removed.
                    patch.delete();
                } else if (!fetch(mInfo.getDownloadUrl(), apk)) {
                    return false;
                }
            } catch (Exception e) {
                FtnnLog.e(TAG, "Download update failed: " + e);
                // Leaves no partial package at the apk path.
                apk.delete();
                return false;
            }

            String md5 = MD5.calculateFileMd5(apk);
            FtnnLog.v(TAG, "Downloaded " + apk + ", md5: " + md5 + ", expected: " + mInfo.getMd5());
            // Covers both the full and the patched package. A null md5 also fails this test, so a
            // file that does not match is never installed.
            if (!mInfo.getMd5().equalsIgnoreCase(md5)) {
                apk.delete();
                return false;
            }
            return true;
        }

        /** @return false when cancelled */
        private boolean fetch(String url, File target) throws IOException {
            // Returns the download's own result; a cancel ends it by answering false from
            // onDownloading.
            return HttpStack.newHttpStack().download(url, target,
                    new HttpStack.OnDownloadingListener() {
                        @Override
                        public boolean onDownloading(long written, int total) {
                            if (mCancelled) {
                                return false;
                            }
                            // The dialog keeps the figure and shows it on its own one-second tick.
                            mLoading.onProgressChanged(written);
                            return true;
                        }
                    });
        }

        private static byte[] readAll(File file) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                // Sized to the file so the buffer rarely needs to grow.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) file.length());
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, len);
                }
                return bytes.toByteArray();
            } finally {
                in.close();
            }
        }

        private void install() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(mInfo.getApkFile()),
                    "application/vnd.android.package-archive");
            // A new task is needed because mContext may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    public interface SingleRechargeListener {
        /**
         * @param success whether the payment went through
         * @param message the result message, shown to the player
         */
        public void onRechargeFinished(boolean success, String message);

        /**
         * 通知游戏发放物品。
         * 
         * @return 是否已发货
         */
        public boolean notifyDeliverGoods(boolean success, RechargeOrder order);
    }

    public interface OnInitFinishedListener {
        /** Called once the sdk config is loaded; a failed load is not reported. */
        public void onInitFinished(JSONObject sdkConfig);
    }

    public interface OnCheckUpgradeListener {
        /**
         * @param info code ApkCheckResult.APK_CHECK_NO_UPDATE (0), NEED_UPDATE (1) with the version
         *            details, or an error code with its message
         */
        public void onCheckFinished(UpgradeInfo info);
    }
}
