package cn.m4399.operate.model.callback;

import org.json.JSONObject;

/**
 * Holder for callback interfaces only.
 */
public abstract class Callbacks {

    /**
     * There is no failure method, so a listener cannot tell a failed load from one still running.
     */
    public interface OnSdkInitFinishedListener {
        /** Called once the sdk config is loaded; a failed load never gets here. */
        public void onConfigInited(JSONObject sdkConfig);
    }
}
