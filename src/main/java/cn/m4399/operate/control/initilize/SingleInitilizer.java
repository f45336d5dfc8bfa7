/*
 * Makes sure a device UDID is known before loading the SDK configuration and passing it to the
 * init listener. If initilize finds a UDID already stored, it goes straight to initBase. Otherwise
 * it binds the AIDL channel service, whose connection registers a callback and asks for the UDID.
 * The reply, a bind or call failure, or a 1500 ms timeout each arrive as a message on mHandler,
 * and mReadUdidFinished lets only the first of them store a UDID, unbind and call initBase. The
 * object must be built on a thread with a Looper, because mHandler is created during construction.
 */
package cn.m4399.operate.control.initilize;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import cn.m4399.operate.model.callback.Callbacks;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.operate.provider.SdkConfigProvider;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

import org.json.JSONObject;

/**
 * 初始化各项参数<b />
 * <b/>
 * <ul>
 * <li>1 向游戏盒子发起读取 Udid 请求;</li>
 * <li>2 读取 sdk 配置和相关控制信息.</li>
 * </ul>
 */
public class SingleInitilizer {
    protected static final String TAG = "OpeInitilizer";

    private static final String DEFAULT_UDID = "";

    private static final String UDID_SERVICE_ACTION = "com.m4399.gamecenter.aidl.channel.service";

    /**
     * Message codes for mHandler; SUCCESS carries the UDID string in msg.obj.
     */
    private final int SETUP_SERVICE_SUCCESS = 0;
    private final int SETUP_SERVICE_FAILED = 1;
    private final int SETUP_SERVICE_TIMEOUT = 2;

    private SdkConfigProvider mSdkConfigProvider;
    private Context mAppContext;

    private Callbacks.OnSdkInitFinishedListener mOnInitFinishedListener;

    /**
     * Set once by tryUnbindService; after that, success and failure messages are ignored, and a
     * late timeout only logs.
     */
    private boolean mReadUdidFinished;

    ChannelServiceConnection mConnection;
    ITaskBinder mChannelService;
    /**
     * Built with the constructing thread's Looper, so every UDID outcome, including those reported
     * from binder threads, is handled on that one thread and the flag needs no locking.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == SETUP_SERVICE_SUCCESS && !mReadUdidFinished) {
                String udid = (String) msg.obj;
                // An empty reply from the game center falls back to the fixed DEFAULT_UDID; a reply
                // starting with "1000" is ignored and whatever UDID was already stored stays.
                if (StringUtils.isEmpty(udid)) {
                    SDKEnvironment.getInstance().getDeviceInfo().setUdid(DEFAULT_UDID);
                } else if (!udid.startsWith("1000")) {
                    SDKEnvironment.getInstance().getDeviceInfo().setUdid(udid);
                }

                tryUnbindService();
                initBase();
            } else if (msg.what == SETUP_SERVICE_FAILED && !mReadUdidFinished) {
                SDKEnvironment.getInstance().getDeviceInfo().setUdid(DEFAULT_UDID);

                tryUnbindService();
                initBase();
            } else if (msg.what == SETUP_SERVICE_TIMEOUT) {
                FtnnLog.v(TAG, "Read udid timeout...?: " + SDKEnvironment
                        .getInstance().getDeviceInfo().getUdid());
                if (!mReadUdidFinished) {
                    SDKEnvironment.getInstance().getDeviceInfo().setUdid(DEFAULT_UDID);

                    tryUnbindService();
                    initBase();
                }
            }

            return false;
        }

        private void tryUnbindService() {
            // The flag is set before unbinding so that a timeout message still queued finds the
            // read already finished.
            mReadUdidFinished = true;
            try {
                // When bindService returned false the connection was never bound, so unbinding
                // throws and is only logged.
                mAppContext.unbindService(mConnection);
            } catch (Exception e) {
                FtnnLog.v(TAG, "Service may be unbound already!");
            }
        }
    });

    public SingleInitilizer(Context appContext) {
        mSdkConfigProvider = new SdkConfigProvider(appContext);
        mAppContext = appContext.getApplicationContext();
    }

    public void initilize(Callbacks.OnSdkInitFinishedListener sdkInitedListener) {
        mOnInitFinishedListener = sdkInitedListener;

        String udid = SDKEnvironment.getInstance().getDeviceInfo().getUdid();
        // Any stored value, including DEFAULT_UDID left by an earlier failed read, skips the
        // service, so a later call does not retry the read.
        if (udid!=null) {
            initBase();
        } else {
            mConnection = new ChannelServiceConnection();
            Intent service = new Intent(UDID_SERVICE_ACTION);
            service.setPackage("com.m4399.gamecenter");
            boolean bound = mAppContext.bindService(service, mConnection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                // Failure is posted rather than handled inline so that it takes the same
                // single-threaded path as a reply.
                mHandler.obtainMessage(SETUP_SERVICE_FAILED).sendToTarget();
                FtnnLog.d(TAG, "Unable to start game center channel service...");
            } else {
                // 读取超时
                mHandler.sendEmptyMessageDelayed(SETUP_SERVICE_TIMEOUT, 1500);
            }
        }
    }

    private void initBase() {
        mSdkConfigProvider.init(true, new SdkConfigProvider.OnSdkConfigInitedListener() {

            @Override
            public void onSuccess(JSONObject sdkConfig) {
               // The listener stored by initilize receives the config; on failure it gets no call
               // at all, only a log line.
               mOnInitFinishedListener.onConfigInited(sdkConfig);
            }

            @Override
            public void onFailure() {
                FtnnLog.i(TAG, "Failed to pre-init sdk config...");
            }

        });
    }

    private class ChannelServiceConnection implements ServiceConnection {

        private ISdkTaskCallback sdkCallback = new ISdkTaskCallback.Stub() {

            @Override
            public void onGetUdId(String udid) throws RemoteException {
                FtnnLog.d(TAG, "onGetUdId: " + udid);

                // onGetUdId runs on a binder thread, so the UDID is handed to mHandler instead of
                // touching shared state here.
                mHandler.obtainMessage(SETUP_SERVICE_SUCCESS, udid).sendToTarget();
                // The callback is removed after one reply, since only a single UDID is wanted.
                mChannelService.unregisterCallback(sdkCallback);
            }
        };

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mChannelService = ITaskBinder.Stub.asInterface(service);
            try {
                mChannelService.registerCallback(sdkCallback);
                mChannelService.getGameBoxUdId();
            } catch (Exception e) {
                e.printStackTrace();
                FtnnLog.i(TAG, "Game center has no such service...");
                // Any exception from registering the callback or requesting the UDID ends the read
                // as a failure at once instead of waiting for the timeout.
                mHandler.obtainMessage(SETUP_SERVICE_FAILED).sendToTarget();
            }
        }

        /**
         * A disconnect before any reply is left to the 1500 ms timeout message.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

    }
}
