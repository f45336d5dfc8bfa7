package cn.m4399.operate;

import android.content.pm.ActivityInfo;

/**
 * 游戏接入配置: 游戏 key、游戏名、屏幕方向、调试开关. 由游戏通过 {@link Builder} 创建, 交给
 * {@link SingleOperateCenter#init} 后经 {@link #getConfig()} 读取.
 */
public class OperateCenterConfig {

    /**
     * Replaced by SingleOperateCenter.init; until then an empty config, so readers never get null.
     */
    static OperateCenterConfig sConfig = new OperateCenterConfig();

    /**
     * Empty strings rather than null, so the default config never hands out null.
     */
    private String mGameKey = "";
    private String mGameName = "";
    private int mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    private boolean mDebugEnabled;

    /**
     * Instances come only from Builder or the default sConfig.
     */
    private OperateCenterConfig() {
    }

    public static OperateCenterConfig getConfig() {
        return sConfig;
    }

    public String getGameKey() {
        return mGameKey;
    }

    public String getGameName() {
        return mGameName;
    }

    /**
     * @return an ActivityInfo.SCREEN_ORIENTATION_* constant
     */
    public int getOrientation() {
        return mOrientation;
    }

    public boolean isDebugEnabled() {
        return mDebugEnabled;
    }

    public static class Builder {
        /**
         * build() returns this same instance every time, so setters called after build() change a
         * config already passed to init.
         */
        private OperateCenterConfig mConfig = new OperateCenterConfig();

        public Builder setGameKey(String gameKey) {
            mConfig.mGameKey = gameKey;
            return this;
        }

        public Builder setGameName(String gameName) {
            mConfig.mGameName = gameName;
            return this;
        }

        /**
         * @param orientation an ActivityInfo.SCREEN_ORIENTATION_* constant
         */
        public Builder setOrientation(int orientation) {
            mConfig.mOrientation = orientation;
            return this;
        }

        public Builder setDebugEnabled(boolean debug) {
            mConfig.mDebugEnabled = debug;
            return this;
        }

        public OperateCenterConfig build() {
            return mConfig;
        }
    }
}
