/*
 * Turns the reply of the game upgrade check into a result code, a message and, for an upgrade, a
 * GameUpgradeInfo, which toUpgradeInfo then converts into the public UpgradeInfo. The JSON
 * constructor maps each server code string onto one of the APK_CHECK constants. A no-update reply
 * also deletes leftover package files from the work directory. Only the upgrade branch fills
 * updateInfo, so every other result carries null there.
 */
package cn.m4399.operate.model;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.io.File;

import org.json.JSONObject;

/**
 * 游戏主程序更新API返回结果
 */
public class ApkCheckResult {

    /**
     * Result codes handed to callers; NOT_FINISHED is the state of a result built with the
     * no-argument constructor.
     */
    public static final int APK_CHECK_NOT_FINISHED = -1;
    public static final int APK_CHECK_NO_UPDATE = 0;
    public static final int APK_CHECK_NEED_UPDATE = 1;
    public static final int APK_CHECK_PARAM_ERROR = 2;
    public static final int APK_CHECK_STORAGE_ERROR = 3;
    public static final int APK_CHECK_APK_MD5 = 4;
    public static final int APK_CHECK_ERROR = 16;
    public static final int APK_CHECK_UNKNOWN_ERROR = 17;

    /**
     * Server reply codes compared against the JSON code string; a missing code reads as "" and
     * matches none of them, so it falls into the unknown-error branch.
     */
    private final String EXP_UPDATE_PASS = "101";
    private final String EXP_UPGRADE_SUCCESS = "100";
    private final String EXP_UPGRADE_PARAM_ERROR = "87";
    private final String EXP_UPGRADE_ERROR = "86";
    private int resultCode;
    private String eMsg;
    private GameUpgradeInfo updateInfo;

    public ApkCheckResult() {
        resultCode = APK_CHECK_NOT_FINISHED;
        eMsg = "";
        updateInfo = null;
    }

    /**
     * Builds a result without upgrade data, leaving updateInfo null; the message is passed through
     * FtnnRes.RStringStr rather than stored as given.
     */
    public ApkCheckResult(int resultCode, String eMsg) {
        this.resultCode = resultCode;
        this.eMsg = FtnnRes.RStringStr(eMsg);
    }

    /**
     * 升级检查接口返回解析，分析返回结果
     * 
     * @param workDir
     *            本地工作路径
     * @param jOb
     *            接口返回结果
     */
    public ApkCheckResult(String workDir, JSONObject jOb) {
        String code = jOb.optString("code");
        String msg = jOb.optString("message");
        JSONObject result = jOb.optJSONObject("result");
        if (EXP_UPDATE_PASS.equals(code)) {
            resultCode = APK_CHECK_NO_UPDATE;
            eMsg = msg;

            clearHistorySrc(workDir);
        } else if (EXP_UPGRADE_SUCCESS.equals(code)) {
            resultCode = APK_CHECK_NEED_UPDATE;
            eMsg = msg;
            updateInfo = new GameUpgradeInfo(workDir, result);
        } else if (EXP_UPGRADE_PARAM_ERROR.equals(code)) {
            resultCode = APK_CHECK_PARAM_ERROR;
            eMsg = msg;
        } else if (EXP_UPGRADE_ERROR.equals(code)) {
            resultCode = APK_CHECK_ERROR;
            eMsg = msg;

            // isNull is true both for a missing key and for JSON null, so the detail is appended
            // only when it is present: a message "failed" with detail "busy" becomes "failed,
            // busy".
            if (result != null && !result.isNull("message")) {
                eMsg += ", " + result.optString("message");
            }
        } else {
            resultCode = APK_CHECK_UNKNOWN_ERROR;
            eMsg = FtnnRes.RStringStr("m4399_ope_update_result_check_error");
        }
    }

    /**
     * Deletes files directly inside workDir whose path ends in .patch, .apk or meta.
     * Subdirectories are not entered and failed deletes are ignored. A missing or unreadable
     * directory makes listFiles return null, so nothing is deleted.
     */
    private void clearHistorySrc(String workDir) {
        File dir = new File(workDir);
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        for (int i = 0; i < files.length; ++i) {
            File file = files[i];
            if (file.isFile()) {
                String fileName = file.getPath();
                if (fileName.endsWith(".patch") || fileName.endsWith(".apk")
                        || fileName.endsWith("meta")) {
                    file.delete();
                }
            }
        }
    }

    public int getCode() {
        return resultCode;
    }

    public String getMsg() {
        return eMsg;
    }

    public GameUpgradeInfo getUpgradeInfo() {
        return updateInfo;
    }

    public UpgradeInfo toUpgradeInfo() {
        UpgradeInfo info;
        if (updateInfo == null) {
            info = new UpgradeInfo(resultCode, eMsg);
        } else {
            // The size shown to the user follows the primary download: the patch size when a patch
            // is primary, otherwise the full game size, which is also passed on separately.
            String size = updateInfo.isPatchPrimary() ? updateInfo.getPatchSize()
                    : updateInfo.getGameSize();
            boolean isCompel = updateInfo.isCompel();
            boolean haveLocalSrc = updateInfo.haveLocalApk();
            info = new UpgradeInfo(resultCode, eMsg, updateInfo.getUpgradeType(),
                    updateInfo.getVersion(), String.valueOf(updateInfo.getVersionCode()),
                    updateInfo.getUpdateMsg(), updateInfo.getDate(), size, updateInfo.getGameSize(),
                    isCompel, haveLocalSrc);
        }

        return info;
    }

    @Override
    public String toString() {
        return "CheckApkResult: [ " + resultCode + ", " + eMsg + ", " + updateInfo + "]";
    }
}
