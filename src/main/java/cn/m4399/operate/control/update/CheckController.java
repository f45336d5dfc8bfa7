/*
 * Checks on a worker thread whether an update exists for the installed app, and hands the outcome
 * to a listener on the thread of the given Handler. doCheck starts a thread that runs checkImp,
 * which locates the APK, hashes it, picks and creates a download directory, then sends device
 * info, version code and the hash to the update service. Each path through checkImp ends by
 * posting one ApkCheckResult through mResponsePoster. getApkPath and getDownloadDir return fields
 * written by the worker thread, so they hold values only after a check has reached those steps.
 */
package cn.m4399.operate.control.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Handler;

import cn.m4399.operate.model.ApkCheckResult;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.operate.utils.MD5;
import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;
import cn.m4399.recharge.utils.common.network.HttpStack;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class CheckController {

    private static final String TAG = "CheckController";

    private static final String STORAGE_SUB_DIR = "m4399SDK";

    protected Context mContext;

    private final HttpStack mNetwork;

    private final Executor mResponsePoster;

    private CheckController.OnCheckFinishedInternalListener mListener;

    private String mDownloadDir;

    private String mApkPath;
    private String mApkMd5;

    public CheckController(Context context, OnCheckFinishedInternalListener listener, final Handler handler) {
        this.mContext = context;
        this.mListener = listener;

        mNetwork = HttpStack.newHttpStack();
        // Wraps the Handler as an Executor so every listener call runs on the Handler's thread,
        // never on the worker.
        mResponsePoster = new Executor() {

            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
    }

    public void doCheck() {
        // A new thread is started on every call, and concurrent checks would write the same
        // fields.
        new CheckerThread().start();
    }

    private void checkImp() {
        // 检查当前安装的版本的 md5
        if (detectApkPath(mContext) && calculateApkMd5()) {
            // 检查SD卡错误信息
            if (!checkStorage()) {
                postCheckResult(new ApkCheckResult(3, "m4399_ope_check_storage_error"));
            } else {
                checkApkVersion();
            }
        } else {
            // Failure to find or hash the APK is reported with the same code 3 as a storage
            // failure.
            postCheckResult(new ApkCheckResult(3, "m4399_ope_check_storage_error"));
        }
    }


    private class CheckerThread extends Thread implements Runnable {

        @Override
        public void run() {
            // super.run() does nothing here, because the thread was created without a Runnable.
            super.run();
            checkImp();
        }
    }

    public String getDownloadDir() {
        return mDownloadDir;
    }

    private boolean detectApkPath(Context context) {
        boolean retVal = false;

        ApplicationInfo appInfo = SystemUtils.getAppInfo(context);
        if (appInfo != null) {
            // sourceDir is the path of the installed base APK, which calculateApkMd5 hashes next.
            mApkPath = appInfo.sourceDir;
            retVal = true;
        }

        return retVal;
    }

    private boolean calculateApkMd5() {
        boolean calculated = false;
        if (!StringUtils.isEmpty(this.mApkPath)) {
            File appFile = new File(this.mApkPath);
            if ((appFile != null) && (appFile.exists())
                    && (appFile.canRead())) {
                // The whole APK file is hashed, and the result is later sent as md5File.
                this.mApkMd5 = MD5.calculateFileMd5(appFile);
                calculated = true;
            }
        }

        return calculated;
    }

    private boolean checkStorage() {
        // ready only turns false when the directory is missing and mkdir fails; an existing
        // directory counts as ready.
        boolean ready = true;
        if (FtnnIOUtils.checkExternalStorage()) {
            String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            // With external storage available, files go under its STORAGE_SUB_DIR folder;
            // otherwise they go into the app's cache directory.
            mDownloadDir = storageDir + "/" + STORAGE_SUB_DIR;
        } else {
            mDownloadDir = mContext.getCacheDir().getAbsolutePath();
        }

        File dir = new File(mDownloadDir);
        if ((dir != null) && (!dir.exists()) && ready) {
            // mkdir creates only the last path segment, so its parent must already exist.
            ready = dir.mkdir();

            if (ready) {
                FtnnLog.v(TAG, "Check Storage finished, patch or new apk storage at " + mDownloadDir);
            }
        }
        return ready;
    }

    private void checkApkVersion() {

        SDKEnvironment env = SDKEnvironment.getInstance();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("device", env.toJSONString());
        params.put("versioncode", String.valueOf(SDKEnvironment.getInstance().getGameInfo().getVersionCode()));
        params.put("md5File", this.mApkMd5);
        // The request blocks the worker thread; a null result is taken as a network error and
        // reported with code 17.
        JSONObject result = mNetwork.performRequest("https://update.example/openapi/check-upgrade.html", params);

        FtnnLog.v(TAG, "check update context, params: " + params + ", result: " + result);

        if (result == null) {
            postCheckResult(new ApkCheckResult(17, "m4399_ope_update_result_network_error"));
        } else {
            // The server's JSON is wrapped together with the download directory chosen by
            // checkStorage.
            postCheckResult(new ApkCheckResult(this.mDownloadDir, result));
        }
    }

    private void postCheckResult(final ApkCheckResult result) {
        mResponsePoster.execute(new Runnable() {
            @Override
            public void run() {
                mListener.onCheckFinished(result);
            }
        });
    }


    public String getApkPath() {
        return this.mApkPath;
    }

    public interface OnCheckFinishedInternalListener {

        public void onCheckFinished(ApkCheckResult result);
    }

    /**
     * Static read of the auto-update switch from the shared game info; it does not depend on a
     * check having run.
     */
    public static boolean isAutoUpdateEnabled() {
        return SDKEnvironment.getInstance().getGameInfo().isAutoupdateEnabled();
    }
}
