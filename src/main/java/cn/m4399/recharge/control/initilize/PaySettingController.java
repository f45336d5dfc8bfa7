/*
 * Applies a caller-filled settings bean in one call: createSettings switches SDK logging from the
 * bean's debug flag, then hands the whole bean to the RechargeSettings singleton. PaySettingParams
 * is a plain mutable holder, so every value it should carry must be set before createSettings
 * runs.
 */
package cn.m4399.recharge.control.initilize;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.PayCurrency;
import cn.m4399.recharge.utils.common.FtnnLog;

public final class PaySettingController {
    /**
     * Logging is switched before the bean is stored, so the debug flag takes effect at this call;
     * changing it on the bean afterwards does not reach FtnnLog again.
     */
    public void createSettings(PaySettingParams params) {
        // 调试开关
        FtnnLog.setLogEnabled(params.isDebugEnabled());

        // 缓存游戏基本信息
        RechargeSettings.getSettings().setSettingsParams(params);
    }

    /**
     * Mutable holder with no validation: each setter stores its argument as given, nulls included,
     * and any field never set keeps the initial value shown below or the Java default (null, 0 or
     * false).
     */
    public static class PaySettingParams {
        private boolean mDebugEnabled = false;
        private String mGameUnion;
        private String mGameName;
        private String mGameChannel;
        private PayCurrency mGameCurrency;
        /**
         * Stored as a raw int; nothing in this class checks it against a set of allowed values.
         */
        private int mOrientation = 0;// 横竖屏，默认为0
        private boolean mSupportExcess = false;// 是否支持超额支付
        private boolean mIsConsoleGame;// 是否为电视游戏设置

        private String mAfterSaleUrl;// 售后服务链接地址
        /**
         * Kept as a plain int with no unit or range applied here.
         */
        private int mPorderLifetime;// 订单生命周期
        private int mIabMinVersion;// IabLib 所需最低版本
        private String mIabDownloadUrl;// IabLib 下载地址
        /**
         * Has no default and, unlike the other fields, is not written out by toString.
         */
        private String mGameKey;
        private int mPrimarySms = 0;// 首选 SMS

        public String getIabDownloadUrl() {
            return mIabDownloadUrl;
        }

        public void setIabDownloadUrl(String mIabDownloadUrl) {
            this.mIabDownloadUrl = mIabDownloadUrl;
        }

        public int getIabMinVersion() {
            return mIabMinVersion;
        }

        public void setIabMinVersion(int mIabMinVersion) {
            this.mIabMinVersion = mIabMinVersion;
        }

        public String getGameKey() {
            return mGameKey;
        }

        public void setGameKey(String mGameKey) {
            this.mGameKey = mGameKey;
        }

        public boolean isDebugEnabled() {
            return mDebugEnabled;
        }

        public void setDebugEnabled(boolean mDebugEnabled) {
            this.mDebugEnabled = mDebugEnabled;
        }

        public String getGameUnion() {
            return mGameUnion;
        }

        public void setGameUnion(String gameUnion) {
            mGameUnion = gameUnion;
        }

        public String getGameName() {
            return mGameName;
        }

        public void setGameName(String gameName) {
            mGameName = gameName;
        }

        public PayCurrency getGameCurrency() {
            return mGameCurrency;
        }

        public void setGameCurrency(PayCurrency gameCurrency) {
            mGameCurrency = gameCurrency;
        }

        public int getOrientation() {
            return mOrientation;
        }

        public void setOrientation(int orientation) {
            mOrientation = orientation;
        }

        public boolean isSupportExcess() {
            return mSupportExcess;
        }

        public void setSupportExcess(boolean supportExcess) {
            mSupportExcess = supportExcess;
        }

        public boolean isConsoleGame() {
            return mIsConsoleGame;
        }

        public void setIsConsoleGame(boolean isConsoleGame) {
            mIsConsoleGame = isConsoleGame;
        }

        public String getGameChannel() {
            return mGameChannel;
        }

        public void setGameChannel(String gameChannel) {
            mGameChannel = gameChannel;
        }

        public String getAfterSaleUrl() {
            return mAfterSaleUrl;
        }

        /**
         * Writes the same field that getAfterSaleUrl reads.
         */
        public void setAfterSalesUrl(String url) {
            mAfterSaleUrl = url;
        }

        public int getPorderLifetime() {
            return mPorderLifetime;
        }

        public void setPorderLifetime(int mPorderLifetime) {
            this.mPorderLifetime = mPorderLifetime;
        }

        public int getPrimarySms() {
            return mPrimarySms;
        }

        public void setPrimarySms(int sms) {
            this.mPrimarySms = sms;
        }

        @Override
        public String toString() {
            // Lists every field except mGameKey, so the game key never appears in text produced by
            // this method.
            return "PaySettingParams [" + " mDebugEnabled=" + mDebugEnabled
                    + ", mGameUnion=" + mGameUnion + ", mGameName=" + mGameName
                    + ", mGameChannel=" + mGameChannel + ", mGameCurrency="
                    + mGameCurrency + ", mOrientation=" + mOrientation
                    + ", mSupportExcess=" + mSupportExcess + ", mIsConsoleGame="
                    + mIsConsoleGame + ", mAfterSaleUrl=" + mAfterSaleUrl
                    + ", mPorderLifetime=" + mPorderLifetime
                    + ", mIabMinVersion=" + mIabMinVersion
                    + ", mIabDownloadUrl=" + mIabDownloadUrl + ", mPrimarySms="
                    + mPrimarySms + "]";
        }
    }
}
