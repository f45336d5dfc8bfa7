/*
 * Gathers the game's identity in initGameInfo: name, key, package, version, APK path, channel,
 * client id and union. The values come from manifest meta-data, OperateCenterConfig,
 * PackageManager and SDKEnvironment properties, and the game key and client id are then stored
 * back into SDKEnvironment. The channel is taken from the stored property; if that is empty, it
 * can come from a marker directory found inside the installed APK. A channel found that way is
 * persisted, so later starts use the stored value. Forum id and the autoupdate and assistant
 * switches change only through their setters.
 */
package cn.m4399.operate.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.SystemUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * <pre>
 *  目前只是简单的数据持久化，若需增加更新API返回的信息在此调整
 * </pre>
 */
public class GameInfo {
    private static final String TAG = "GameInfo";
    private static final String DEFAULT_CHANNEL_NAME = "";

    private String gameName;// 游戏名字
    private String gameKey;// 游戏的Key
    private String gameUnion;// 游戏的联运方式
    private String channel; // 渠道
    private int forumsID = -1; // 论坛id
    private String pkgName = ""; // 包名
    private String versionName = ""; // 游戏的版本名称
    private int versionCode = 0; // 游戏的版本号
    private String srcDir = ""; // 游戏安装包路径

    private String clientId; // 为微信支付保存用户的client ID

    private boolean autoupdateEnabled;
    private boolean assistantEnabled;

    /**
     * The steps must stay in this order, because the channel scan reads srcDir, which is filled
     * from ApplicationInfo just before it. If getAppInfo returns null, srcDir stays "", the zip
     * cannot be opened and the scan yields "".
     */
    public void initGameInfo(Context context) {
        this.gameName = readGameName(context);
        this.gameKey = readGameKey(context);

        PackageInfo pi = SystemUtils.getPkgInfo(context);
        if (pi != null) {
            this.pkgName = pi.packageName;
            this.versionName = pi.versionName;
            this.versionCode = pi.versionCode;
        }

        ApplicationInfo ai = SystemUtils.getAppInfo(context);
        if (ai != null) {
            this.srcDir = ai.sourceDir;
        }

        // The default here is "", so an absent property counts as empty for the check below.
        this.channel = SDKEnvironment.getInstance().getProperty("CANAL_IDENTIFIER",
                DEFAULT_CHANNEL_NAME);
        // The package is scanned only while the stored channel is empty and the manifest flag is
        // on. The result replaces the stored value, even when the scan finds nothing and returns "".
        if (TextUtils.isEmpty(this.channel) && enableMultiChannel(context)) {
            this.channel = readGameChannel(context, this.srcDir);
        }

        // 微信客户端
        clientId = SDKEnvironment.getInstance().getProperty("client_id", "");
        gameUnion = SDKEnvironment.getInstance().getProperty("game_union", "");

        FtnnLog.d(TAG, "GameInfo inited: " + this.toString());

        // Writes GAME_KEY and client_id; the client id goes back exactly as it was just read from
        // the same property.
        saveGameInfo();
    }

    private void saveGameInfo() {
        HashMap<String, String> map = new HashMap<String, String>();
        // oapi gamekey
        map.put("GAME_KEY", gameKey);
        // oapi 渠道id
        map.put("client_id", clientId);
        SDKEnvironment.getInstance().setProperties(map);
    }

    public String getName() {
        return gameName;
    }

    public void setName(String name) {
        this.gameName = name;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getVersion() {
        return versionName;
    }

    public void setVersion(String version) {
        this.versionName = version;
    }

    public String getGameKey() {
        return gameKey;
    }

    public void setGameKey(String gameKey) {
        this.gameKey = gameKey;
    }

    public String getGameUnion() {
        return gameUnion;
    }

    public void setGameUnion(String gameUnion) {
        this.gameUnion = gameUnion;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getSrcDir() {
        return srcDir;
    }

    public void setFilePath(String filePath) {
        this.srcDir = filePath;
    }

    public void setForumsID(int id) {
        FtnnLog.d(TAG, "setForcums ID " + id);
        this.forumsID = id;
    }

    public int getForumsID() {
        return forumsID;
    }

    public boolean haveForcums() {
        // True only for a positive id, so both the default -1 and 0 mean no forum.
        return !(forumsID <= 0);
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Also persists the id under client_id, the property initGameInfo reads on the next start.
     */
    public void setClientId(String id) {
        this.clientId = id;
        setProperty("client_id", this.clientId);
    }

    public boolean isAutoupdateEnabled() {
        return autoupdateEnabled;
    }

    public void enableAutoupdate(boolean enable) {
        autoupdateEnabled = enable;
    }

    public boolean isAssistantEnabled() {
        return assistantEnabled;
    }

    public void enableAssistant(boolean enable) {
        assistantEnabled = enable;
    }

    /**
     * Any meta-data value is returned as its toString text, so a numeric entry comes back as
     * digits; the result is null only when SystemUtils.getMetadata returns null.
     */
    private String getStringMeta(Context context, String name) {
        Object res = SystemUtils.getMetadata(context, name);

        return null == res ? null : res.toString();
    }

    private String readGameKey(Context context) {
        // Read Game key from meta-data at first, otherwise, use the pre-config
        String key = getStringMeta(context, "gamekey");
        // Only null triggers the fallback, so an empty meta-data string is kept as the key.
        if (key == null) {
            key = OperateCenterConfig.getConfig().getGameKey();
        }

        return key;
    }

    private String readGameName(Context context) {
        // Read from meta-data at first, then the pre-config
        String name = getStringMeta(context, "name");
        if (name == null) {
            name = OperateCenterConfig.getConfig().getGameName();
        }

        return name;
    }

    /**
     * Stores only a non-empty result under CANAL_IDENTIFIER, so an empty scan leaves the property
     * empty and the next initGameInfo scans the APK again.
     */
    private String readGameChannel(Context context, String srcDir) {
        String gameChannel = readChannelDirName(srcDir);
        if (!TextUtils.isEmpty(gameChannel)) {
            SDKEnvironment.getInstance().setProperty("CANAL_IDENTIFIER", gameChannel);
        }
        return gameChannel;
    }

    private boolean enableMultiChannel(Context context) {
        boolean enable;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // Bundle.getBoolean gives false when the key is absent or is not a boolean, so
            // multi-channel is on only when the manifest flag is explicitly true.
            enable = info == null || info.metaData == null ? false
                    : info.metaData.getBoolean("FTNN_FLAG_ENABLE_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            FtnnLog.v(TAG, "Multi-channel distribution disabled!");
            enable = false;
        }

        FtnnLog.d(TAG, "Enabled multi channel distribution ? " + enable);

        return enable;
    }

    private void setProperty(String key, String value) {
        SDKEnvironment.getInstance().setProperty(key, value);
    }

    /**
     * Returns "" when no entry matches or the APK cannot be opened; the two log lines time the
     * walk over the entry list.
     */
    private String readChannelDirName(String apkPath) {
        FtnnLog.d(TAG, "Start at: " + System.currentTimeMillis());

        String channel = DEFAULT_CHANNEL_NAME;

        ZipFile apkZipFile;
        try {
            apkZipFile = new ZipFile(apkPath);
            if (apkZipFile != null) {
                for (Enumeration<?> iterator = apkZipFile.entries(); iterator.hasMoreElements();) {
                    ZipEntry ze = (ZipEntry) iterator.nextElement();
                    String ename = ze.getName();
                    // Picks the first directory entry of size 0 whose name contains the assets
                    // marker path, and stops the walk there.
                    if (ze.isDirectory() && ze.getSize() == 0
                            && ename.indexOf("assets/m4399") != -1) {
                        // The channel is the text between the first underscore and the last slash,
                        // so an entry "assets/<marker>_demo/" yields "demo". With no underscore,
                        // indexOf gives -1, and the slice starts at 0 and runs to the last slash.
                        channel = ename.substring(ename.indexOf('_') + 1, ename.lastIndexOf("/"));
                        break;
                    }
                }
                apkZipFile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        FtnnLog.v(TAG, "End at: " + System.currentTimeMillis() + ", detect channel name: " + channel);
        return channel;
    }

    @Override
    public String toString() {
        return "GameInfo: [" + gameName + ", " + gameKey + ", " + gameUnion + ", " + channel + ", "
                + pkgName + ", " + versionName + ", " + versionCode + ", " + srcDir + ", "
                + forumsID + ", " + clientId + "]";
    }
}
