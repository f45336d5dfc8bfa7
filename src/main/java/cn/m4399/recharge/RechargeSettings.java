/*
 * Keeps the process-wide recharge settings in one lazily created instance whose getters all read
 * through to a PaySettingController.PaySettingParams object. A game fills a Builder with chained
 * setters and then calls create(), which passes the gathered params to
 * PaySettingController.createSettings. The params must be set through setSettingsParams before any
 * getter or toString runs, because each of them dereferences mParams. RechargeCenter reads these
 * values, such as isConsoleGame and getPrimarySms, while it initializes.
 */
package cn.m4399.recharge;

import android.content.pm.ActivityInfo;

import cn.m4399.recharge.control.initilize.PaySettingController;
import cn.m4399.recharge.model.PayCurrency;
import cn.m4399.recharge.utils.common.FtnnLog;

/**
 * Global recharge settings, created through {@link Builder}.
 */
public final class RechargeSettings {
    /**
     * Shared instance, created on the first getSettings call and returned unchanged to every later
     * caller.
     */
    private static RechargeSettings mInstance;
    /**
     * Null until setSettingsParams runs, so calling any getter or toString before then throws
     * NullPointerException.
     */
    private PaySettingController.PaySettingParams mParams;
    public static final int PORTRAIT = 0;
    public static final int LANDSCAPE = 1;

    private RechargeSettings() {
    }

    public static RechargeSettings getSettings() {
        if (mInstance == null) {
            mInstance = new RechargeSettings();
        }

        return mInstance;
    }

    // --------------- Getters ----------------------

    public final String getGameUnion() {
        return mParams.getGameUnion();
    }

    public final String getGameName() {
        return mParams.getGameName();
    }

    public final String getGameKey() {
        return mParams.getGameKey();
    }

    public final PayCurrency getGameCurrency() {
        return mParams.getGameCurrency();
    }

    public final int getOrientation() {
        return mParams.getOrientation();
    }

    public final boolean isSupportExcess() {
        return mParams.isSupportExcess();
    }

    /**
     * Changes the shared params object in place, so every later isSupportExcess call sees the new
     * value; RechargeCenter.setSupportExcess routes through here at runtime.
     */
    public void setSupportExcess(boolean isSupportExcess) {
        mParams.setSupportExcess(isSupportExcess);
    }

    public final boolean isConsoleGame() {
        return mParams.isConsoleGame();
    }

    public final String getGameChannel() {
        return mParams.getGameChannel();
    }

    public final int getPrimarySms() {
        return mParams.getPrimarySms();
    }

    public final String getAfterSalesUrl() {
        return mParams.getAfterSaleUrl();
    }

    public final int getPorderLifeTime() {
        return mParams.getPorderLifetime();
    }

    public int getIabMinVersion() {
        return mParams.getIabMinVersion();
    }

    public String getIabDownloadUrl() {
        return mParams.getIabDownloadUrl();
    }

    /**
     * Stores the given reference itself rather than copying its fields, so later changes made on
     * that object also show through these getters.
     */
    public void setSettingsParams(PaySettingController.PaySettingParams settingsParams) {
        mParams = settingsParams;
    }

    @Override
    public String toString() {
        return "RechargeSettings: " + mParams.toString();
    }

    /**
     * Class used to construct parameters for RechargeCenter.
     */
    public static class Builder {
        private static final String TAG = "RehcargeSettings.Builder";

        /**
         * Collects every setter value in one object that create() hands to the controller; each
         * setter returns this builder so that calls can be chained.
         */
        private PaySettingController.PaySettingParams mSettingsParams;
        private PaySettingController mSettingsController;

        public Builder() {
            mSettingsController = new PaySettingController();
            mSettingsParams = new PaySettingController.PaySettingParams();
        }

        public Builder setDebugEnabled(boolean debug) {
            mSettingsParams.setDebugEnabled(debug);
            return this;
        }

        public Builder setGameUnion(String unionName) {
            mSettingsParams.setGameUnion(unionName);
            return this;
        }

        public Builder setGameName(String gameName) {
            mSettingsParams.setGameName(gameName);
            return this;
        }

        public Builder setGameKey(String gameKey) {
            mSettingsParams.setGameKey(gameKey);
            return this;
        }

        /**
         * Wraps the name and rate into a single PayCurrency, which getGameCurrency later returns.
         */
        public Builder setGameCurrency(String gameCurName, int gameCurRate) {
            mSettingsParams.setGameCurrency(new PayCurrency(gameCurName, gameCurRate));
            return this;
        }

        /**
         * Any other value, such as unspecified or reverse orientations, is dropped without notice,
         * and the params keep whatever orientation they already held.
         */
        public Builder setOrientation(int orientation) {
            // only portrait, landscape and their sensor variants are accepted.
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                mSettingsParams.setOrientation(orientation);
            }
            return this;
        }

        public Builder setSupportExcess(boolean isSupportExcess) {
            mSettingsParams.setSupportExcess(isSupportExcess);
            return this;
        }

        public Builder setPrimarySms(int extension) {
            mSettingsParams.setPrimarySms(extension);
            return this;
        }

        public Builder setIsConsoleGame(boolean isConsoleGame) {
            mSettingsParams.setIsConsoleGame(isConsoleGame);
            return this;
        }

        public Builder setGameChannel(String gameChannel) {
            mSettingsParams.setGameChannel(gameChannel);
            return this;
        }

        public Builder setAfterSalesUrl(String url) {
            mSettingsParams.setAfterSalesUrl(url);
            return this;
        }

        public Builder setPorderLifeTime(int lifeTime) {
            mSettingsParams.setPorderLifetime(lifeTime);
            return this;
        }

        public Builder setIabDownloadUrl(String downloadUrl) {
            mSettingsParams.setIabDownloadUrl(downloadUrl);
            return this;
        }

        public Builder setIabMinVersion(int minVersion) {
            mSettingsParams.setIabMinVersion(minVersion);
            return this;
        }

        /**
         * Call this after the setters, since the settings getters only work once params reach the
         * shared instance; the log line then prints them through RechargeSettings.toString.
         */
        public void create() {
            mSettingsController.createSettings(mSettingsParams);
            FtnnLog.v(TAG, "After RechargeSettings created: " + RechargeSettings.getSettings());
        }
    }
}
