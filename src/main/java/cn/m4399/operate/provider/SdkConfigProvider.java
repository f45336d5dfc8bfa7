package cn.m4399.operate.provider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.network.HttpStack;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 从服务器读取 sdk 配置 (游戏名、货币、充值配置等).
 */
public class SdkConfigProvider {
    private static final String TAG = "SdkConfigProvider";

    private static final String SDK_CONFIG_URL = "http://m.recharge.example/openapi/sdk-config.html";

    private static final String CODE_SUCCESS = "100";

    /**
     * Bound to the main looper, so listeners always run on the main thread whichever thread calls
     * init.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The request needs no context of its own: what it sends comes from OperateCenterConfig and
     * SDKEnvironment.
     */
    public SdkConfigProvider(Context context) {
    }

    /**
     * Loads the config on a worker thread and answers on the main thread.
     * 
     * @param cache true: fetch and keep the config in SDKEnvironment; false: hand back the config
     *            kept by an earlier init(true) if there is one, otherwise fetch without keeping it
     * @param listener onSuccess gets the "result" object; a network error or any code other than
     *            "100" gives onFailure
     */
    public void init(final boolean cache, final OnSdkConfigInitedListener listener) {
        // With cache true the kept config is ignored and fetched again.
        final JSONObject kept = SDKEnvironment.getInstance().getSdkConfig();
        if (!cache && kept != null) {
            // Posted although the config is at hand, so the listener is never called before init
            // returns.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(kept);
                }
            });
            return;
        }

        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("game_key", OperateCenterConfig.getConfig().getGameKey());
        params.put("device", SDKEnvironment.getInstance().toJSONString());

        // A new thread each call; two calls at once send two requests.
        new Thread() {
            @Override
            public void run() {
                JSONObject response = HttpStack.newHttpStack().performRequest(SDK_CONFIG_URL, params);
                FtnnLog.v(TAG, "Sdk config, params: " + params + ", result: " + response);

                final JSONObject config;
                // A missing "code" gives "" from optString, which counts as failure.
                if (response != null && CODE_SUCCESS.equals(response.optString("code"))) {
                    // A success without a "result" object gives null. It is reported as failure,
                    // and with cache true it also clears the kept config.
                    config = response.optJSONObject("result");
                    if (cache) {
                        SDKEnvironment.getInstance().setSdkConfig(config);
                    }
                } else {
                    config = null;
                    FtnnLog.i(TAG, "Failed to load sdk config: " + response);
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (config != null) {
                            listener.onSuccess(config);
                        } else {
                            listener.onFailure();
                        }
                    }
                });
            }
        }.start();
    }

    public interface OnSdkConfigInitedListener {
        public void onSuccess(JSONObject sdkConfig);

        public void onFailure();
    }
}
