package cn.m4399.operate;

/**
 * 游戏更新检查结果, 交给游戏的 {@link SingleOperateCenter.OnCheckUpgradeListener}. 只有需要更新时
 * (code 1) 才带有版本等信息, 其余情况只有 code 和 message.
 */
public class UpgradeInfo {

    private int mCode;
    private String mMsg;
    private int mUpgradeType;
    private String mVersion;
    private String mVersionCode;
    private String mUpdateMsg;
    private String mDate;
    private String mSize;
    private String mGameSize;
    private boolean mIsCompel;
    private boolean mHaveLocalSrc;

    /**
     * Used for every outcome other than an available update; the other fields keep their defaults
     * (0, null, false).
     */
    public UpgradeInfo(int code, String msg) {
        mCode = code;
        mMsg = msg;
    }

    /**
     * @param upgradeType 0 full package, 1 patch
     * @param size download size in MB of the primary source (patch or full package)
     * @param gameSize full package size in MB
     */
    public UpgradeInfo(int code, String msg, int upgradeType, String version, String versionCode,
            String updateMsg, String date, String size, String gameSize, boolean isCompel,
            boolean haveLocalSrc) {
        this(code, msg);
        mUpgradeType = upgradeType;
        mVersion = version;
        mVersionCode = versionCode;
        mUpdateMsg = updateMsg;
        mDate = date;
        mSize = size;
        mGameSize = gameSize;
        mIsCompel = isCompel;
        mHaveLocalSrc = haveLocalSrc;
    }

    /**
     * @return one of the ApkCheckResult.APK_CHECK_* codes
     */
    public int getCode() {
        return mCode;
    }

    public String getMsg() {
        return mMsg;
    }

    /**
     * 0 for a full package, 1 for a patch; also 0 when built with code and message only.
     */
    public int getUpgradeType() {
        return mUpgradeType;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getVersionCode() {
        return mVersionCode;
    }

    public String getUpdateMsg() {
        return mUpdateMsg;
    }

    public String getDate() {
        return mDate;
    }

    public String getSize() {
        return mSize;
    }

    public String getGameSize() {
        return mGameSize;
    }

    /**
     * A forced update must be installed before going on; false when built with code and message
     * only.
     */
    public boolean isCompel() {
        return mIsCompel;
    }

    /**
     * Set from the constructor argument as given; false when built with code and message only.
     */
    public boolean haveLocalSrc() {
        return mHaveLocalSrc;
    }

    @Override
    public String toString() {
        return "UpgradeInfo: [" + mCode + ", " + mMsg + ", " + mUpgradeType + ", " + mVersion + ", "
                + mVersionCode + ", " + mDate + ", " + mSize + ", " + mGameSize + ", " + mIsCompel
                + ", " + mHaveLocalSrc + "]";
    }
}
