package cn.m4399.operate.provider;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.model.DeviceInfo;
import cn.m4399.operate.model.GameInfo;
import cn.m4399.recharge.model.order.usertype.User;
import cn.m4399.recharge.provider.PayContext;
import cn.m4399.recharge.utils.common.FtnnIOUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 运行环境: 设备信息、游戏信息以及持久化的属性.
 * <p>
 * 属性保存在应用的 SharedPreferences "m4399_sdk_properties" 中; 应用 context 取自
 * {@link PayContext#getAppContext()}, 因此须在 PayContext 加载后使用.
 */
public class SDKEnvironment {

    private static final String PROPERTIES_NAME = "m4399_sdk_properties";

    /** Written by PayRequest.updateConsoleUid. */
    private static final String CONSOLE_UID_FILE = ".ftnncuid";

    /**
     * Created lazily in getInstance under the class lock.
     */
    private static SDKEnvironment sInstance;

    private final DeviceInfo mDeviceInfo = new DeviceInfo();
    private final GameInfo mGameInfo = new GameInfo();

    private JSONObject mSdkConfig;

    private SDKEnvironment() {
    }

    /**
     * synchronized so threads racing on first use, such as SdkConfigProvider's worker thread,
     * share one instance.
     */
    public static synchronized SDKEnvironment getInstance() {
        if (sInstance == null) {
            sInstance = new SDKEnvironment();
        }
        return sInstance;
    }

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public GameInfo getGameInfo() {
        return mGameInfo;
    }

    /**
     * The console user is identified only by the uid stored on external storage; "" when none is
     * stored yet.
     */
    public User getUserInfo() {
        // PretreaterFactory reads the same file by its literal name, so a rename must change both.
        // trim drops surrounding whitespace such as a trailing line break.
        String uid = FtnnIOUtils.readFile(FtnnIOUtils.getExternalFile(CONSOLE_UID_FILE));
        return User.newInstance(uid == null ? "" : uid.trim());
    }

    /**
     * Device and game information in one flat JSON object, sent to the servers as "device" or
     * "device_info".
     */
    public String toJSONString() {
        // On a JSONException the keys put so far are kept; a string is still returned, never null.
        JSONObject jOb = new JSONObject();
        try {
            DeviceInfo di = mDeviceInfo;
            jOb.put("udid", di.getUdid());
            jOb.put("device_id", di.getId());
            jOb.put("platform", DeviceInfo.getPlatformType());
            jOb.put("network", di.getNetworkType());
            jOb.put("model", di.getModel());
            jOb.put("model_version", di.getModelVersion());
            jOb.put("system_version", di.getSystemVersion());
            // Width first, for example 1080*1920.
            jOb.put("resolution", di.getWidth() + "*" + di.getHeight());
            jOb.put("imsi", di.getImsi());
            jOb.put("phone", di.getPhone());

            GameInfo gi = mGameInfo;
            jOb.put("game_key", gi.getGameKey());
            jOb.put("game_name", gi.getName());
            jOb.put("game_union", gi.getGameUnion());
            jOb.put("channel", gi.getChannel());
            jOb.put("package", gi.getPkgName());
            jOb.put("version_name", gi.getVersion());
            jOb.put("version_code", gi.getVersionCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jOb.toString();
    }

    public String getProperty(String key, String def) {
        return getProperties().getString(key, def);
    }

    public void setProperty(String key, String value) {
        // commit writes before returning, so the value is stored once this call ends.
        getProperties().edit().putString(key, value).commit();
    }

    public void setProperties(HashMap<String, String> properties) {
        // All entries go in a single commit and are written together. A null value removes its
        // key.
        SharedPreferences.Editor editor = getProperties().edit();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    private SharedPreferences getProperties() {
        // Needs PayContext's app context, so no property can be read or written before PayContext
        // is loaded.
        return PayContext.getAppContext().getSharedPreferences(PROPERTIES_NAME,
                Context.MODE_PRIVATE);
    }

    /** The last sdk config SdkConfigProvider was asked to keep, null before. */
    JSONObject getSdkConfig() {
        return mSdkConfig;
    }

    void setSdkConfig(JSONObject sdkConfig) {
        mSdkConfig = sdkConfig;
    }
}
