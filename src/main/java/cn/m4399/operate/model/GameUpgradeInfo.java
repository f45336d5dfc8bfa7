package cn.m4399.operate.model;

import cn.m4399.operate.utils.MD5;

import java.io.File;

import org.json.JSONObject;

/**
 * 更新接口返回 code "100" 时 result 中的升级信息.
 * <p>
 * 下载的安装包以其 md5 命名, 保存在工作目录 (workDir) 下: 完整包为 "&lt;md5&gt;.apk", 增量包为
 * "&lt;patchMd5&gt;.patch".
 */
public class GameUpgradeInfo {

    /** Upgrade types, see {@link #getUpgradeType()}. */
    private static final int UPGRADE_TYPE_FULL = 0;
    private static final int UPGRADE_TYPE_PATCH = 1;

    private String workDir;
    private String version; // 版本名称
    private int versionCode; // 版本号
    private String updateMsg; // 更新说明
    private String date; // 发布日期
    private String patchSize; // 增量包大小, MB
    private String gameSize; // 完整包大小, MB
    private long gameSizeByte; // 完整包大小, 字节
    private boolean isPatch; // 是否提供增量包
    private boolean isCompel; // 强制更新
    private String downloadUrl;
    private String md5; // 完整包 md5
    private String patchUrl;
    private String patchMd5; // 增量包 md5

    private boolean haveLocalApk;

    /**
     * Runs on the check thread, so the md5 of an already downloaded package is computed here once.
     */
    public GameUpgradeInfo(String workDir, JSONObject result) {
        // A null result is read as an empty object, so every field takes its opt default instead
        // of throwing.
        if (result == null) {
            result = new JSONObject();
        }
        this.workDir = workDir;
        this.version = result.optString("version");
        this.versionCode = result.optInt("versionCode");
        this.updateMsg = result.optString("msg");
        this.date = result.optString("date");
        // Both sizes stay the strings the server sent, "0" when absent.
        this.patchSize = result.optString("patchSize", "0");
        this.gameSize = result.optString("gameSize", "0");
        this.gameSizeByte = result.optLong("gameSizeByte");
        // A missing byte count falls back to the megabyte string, so it can serve as a divisor.
        if (this.gameSizeByte <= 0) {
            // For example gameSize "12.5" gives 13107200 bytes; "0" or unparsable text gives 1,
            // never 0.
            this.gameSizeByte = Math.max(1, (long) (parseSize(gameSize) * 1024 * 1024));
        }
        this.isPatch = result.optBoolean("isPatch");
        this.isCompel = result.optBoolean("isCompel");
        this.downloadUrl = result.optString("downloadUrl");
        this.md5 = result.optString("md5");
        this.patchUrl = result.optString("patchUrl");
        this.patchMd5 = result.optString("patchMd5");

        File apk = getApkFile();
        // Reading the whole file is why this runs once here. An empty md5, or an unreadable file
        // (md5 result null), means no local apk. Case is ignored because MD5 returns lower case.
        this.haveLocalApk = apk.isFile() && md5.length() > 0
                && md5.equalsIgnoreCase(MD5.calculateFileMd5(apk));
    }

    private static double parseSize(String size) {
        // Any text that is not a number counts as 0 MB.
        try {
            return Double.valueOf(size);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The patch is downloaded instead of the full package only when the server offers one.
     */
    public boolean isPatchPrimary() {
        // patchUrl is never null after optString, so an empty URL means no patch even when isPatch
        // is true.
        return isPatch && patchUrl.length() > 0;
    }

    public int getUpgradeType() {
        return isPatchPrimary() ? UPGRADE_TYPE_PATCH : UPGRADE_TYPE_FULL;
    }

    /**
     * The full package, already downloaded into the work directory and matching the md5.
     */
    public boolean haveLocalApk() {
        return haveLocalApk;
    }

    public File getApkFile() {
        // The name the constructor checks the md5 against; an empty md5 is already ruled out
        // there.
        return new File(workDir, md5 + ".apk");
    }

    public File getPatchFile() {
        return new File(workDir, patchMd5 + ".patch");
    }

    public String getVersion() {
        return version;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getUpdateMsg() {
        return updateMsg;
    }

    public String getDate() {
        return date;
    }

    public String getPatchSize() {
        return patchSize;
    }

    public String getGameSize() {
        return gameSize;
    }

    public long getGameSizeByte() {
        return gameSizeByte;
    }

    public boolean isCompel() {
        return isCompel;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getMd5() {
        return md5;
    }

    public String getPatchUrl() {
        return patchUrl;
    }

    public String getPatchMd5() {
        return patchMd5;
    }

    @Override
    public String toString() {
        return "GameUpgradeInfo: [" + version + ", " + versionCode + ", " + date + ", " + patchSize
                + ", " + gameSize + ", " + gameSizeByte + ", " + isPatch + ", " + isCompel + ", "
                + downloadUrl + ", " + md5 + ", " + patchUrl + ", " + patchMd5 + ", " + haveLocalApk
                + "]";
    }
}
