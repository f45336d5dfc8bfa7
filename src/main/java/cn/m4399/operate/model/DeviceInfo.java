/*
 * Collects the device facts the SDK reports in initDeviceInfo: network type, unique id, screen
 * size, model, OS release, IMSI, phone number and udid, taken from SystemUtils, Build and
 * SDKEnvironment. Until that call the fields stay null or zero. updateDeviceModel can afterwards
 * override model and model version from a JSON file on external storage. setUdid writes the udid
 * back to SDKEnvironment, so the next initDeviceInfo reads the same value.
 */
package cn.m4399.operate.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.SystemUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    private static final String TAG = "DeviceInfo";

    private static final String PLATFORM_TYPE = "Android";// Android设备类型

    private static final int BUFFER_SIZE = 1024;
    /**
     * Fixed path of an optional JSON file read by updateDeviceModel; only its model and version
     * keys are used.
     */
    @SuppressLint("SdCardPath")
    private static final String FILE_MODEL_INFO = "/mnt/sdcard/model.json";

    private String networkType;// 网络类型
    private String uniqId;// 设备ID
    private int width;// 设备宽度
    private int height;// 设备高度
    private String model;// 设备型号
    private String modelVersion;// 设备详细信息
    private String systemVersion;// 系统版本
    private String imsi;// IMSI码
    private String phone;
    private String udid;

    /**
     * Overwrites every field, including values set earlier through setters or updateDeviceModel.
     * Model version is reset to "" here, so updateDeviceModel has to run after this call to keep
     * its values.
     */
    public void initDeviceInfo(Context context) {
        this.networkType = SystemUtils.getActiveNetworkType(context);
        this.uniqId = SystemUtils.getUniqueID(context);
        DisplayMetrics dm = SystemUtils.getResolution(context);
        this.width = dm.widthPixels;
        this.height = dm.heightPixels;

        this.model = android.os.Build.MODEL;
        this.modelVersion = "";// 待处理
        this.systemVersion = android.os.Build.VERSION.RELEASE;
        this.imsi = SystemUtils.getImsi(context);
        this.phone = SystemUtils.getTelNum(context);
        // Read from the persisted property that setUdid writes; null when nothing was ever stored
        // under that key.
        this.udid = SDKEnvironment.getInstance().getProperty("udid", null);

        FtnnLog.d(TAG, "DeviceInfo inited: " + this.toString());
    }

    public String getNetworkType() {
        return this.networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getId() {
        return this.uniqId;
    }

    public void setId(String id) {
        this.uniqId = id;
    }

    public int getWidth() {
        return this.width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return this.height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getModel() {
        return this.model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public String getSystemVersion() {
        return this.systemVersion;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public String getImsi() {
        return this.imsi;
    }

    public String getPhone() {
        return this.phone;
    }

    public static String getPlatformType() {
        return PLATFORM_TYPE;
    }

    public final String getUdid() {
        return udid;
    }

    /**
     * Besides setting the field, saves the value under the same udid key that initDeviceInfo
     * reads, so it survives re-initialisation.
     */
    public void setUdid(String udid) {
        this.udid = udid;
        SDKEnvironment.getInstance().setProperty("udid", udid);
    }

    /**
     * Leaves all fields unchanged when the file is missing, unreadable or not valid JSON, because
     * each of those exceptions is only logged.
     */
    public void updateDeviceModel() {
        StringBuilder tmpJsonStr = new StringBuilder(BUFFER_SIZE);

        FileReader fr = null;
        BufferedReader reader = null;
        try {
            fr = new FileReader(FILE_MODEL_INFO);
            reader = new BufferedReader(fr, BUFFER_SIZE);

            int ch;
            while ((ch = reader.read()) != -1) {
                // Character.isSpaceChar drops space separators everywhere, including inside quoted
                // values, so a model written as "Pad 2" is stored as "Pad2". Newlines and tabs are
                // not space chars and are kept, which the JSON parser tolerates.
                if (!Character.isSpaceChar(ch)) {
                    tmpJsonStr.append((char) ch);
                }
            }

            JSONObject jOb = new JSONObject(tmpJsonStr.toString());
            // A missing model key keeps the current model, while a missing version key resets
            // modelVersion to "".
            this.model = jOb.optString("model", this.model);
            this.modelVersion = jOb.optString("version", "");
        } catch (JSONException e) {
            FtnnLog.v(TAG, "Fomate json error...");
        } catch (FileNotFoundException e) {
            FtnnLog.v(TAG, FILE_MODEL_INFO + " not exists...");
        } catch (IOException e) {
            FtnnLog.v(TAG, "Error occoured when read " + FILE_MODEL_INFO);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The FileReader is also closed on its own, which covers the case where it opened but
            // the BufferedReader was never created.
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public String toString() {
        return "DeviceInfo [" + this.networkType + ", " + this.uniqId + ", " + this.width + ", "
                + this.height + ", " + this.model + ", " + this.systemVersion + ", " + this.imsi
                + ", " + this.phone + "]";
    }
}
