/*
 * Carries a numeric result code and a message for billing, upgrade and validation outcomes, with
 * the code constants and the bundle keys the service uses. A result is built either from a code
 * and message directly or by reading those keys from a Bundle, and only IAB_OK counts as success.
 */
package cn.m4399.iab.iabutil;

import android.os.Bundle;

public class IabResult {

    // Response values.
    public static final int IAB_OK = 0;
    public static final int IAB_SETUP_ERROR = 1;
    public static final int IAB_SUPPORT_ERROR = 2;
    public static final int IAB_PURCHASE_ERROR = 3;
    public static final int IAB_PURCHASE_BAD_RESPONSE = 4;
    public static final int IAB_CALLBACK_ERROR = 5;
    public static final int IAB_CHECK_ERROR = 6;
    /**
     * Codes 7 to 9 are the ones IabUpgradeDialog.onCheckFinished maps to install or upgrade
     * prompts; any other code falls to its default case.
     */
    public static final int IAB_TO_INSTALL_LOCAL_APK = 7;
    public static final int IAB_TO_INSTALL_ONLINE_APK = 8;
    public static final int IAB_TO_UPGRADE_ONLINE_APK = 9;
    public static final int IAB_UPGRADE_ERROR = 11;
    public static final int IAB_VALIDATE_ERROR = 13;
    public static final int IAB_UNKNOWN_ERROR = 15;

    // Keys of thr response bundle value mapped.
    public static final String RESPONSE_CODE = "response_code";
    /**
     * Both keys are read by the Bundle constructor here and by IabHelper's purchase callback.
     */
    public static final String RESPONSE_MESSAGE = "response_message";

    // Error code defining in common.
    public interface ErrCode {
        /** Success, default */
        public static final int ERR_OK = 0;
        /** Communication error, invoked failed. */
        public static final int ERR_COMM = -1;
        /** User cancel */
        public static final int ERR_USER_CANCEL = -2;
        /** Sending failed. */
        public static final int ERR_SENT_FAILED = -3;
        /** User permission denied. */
        public static final int ERR_AUTH_DENIED = -4;
        /** Unsupported operation. */
        public static final int ERR_UNSUPPORT = -5;
    }

    private int mCode;
    private String mMessage;

    public IabResult(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    /**
     * A missing code gives IAB_OK with a null message; an Integer code is used with the message
     * read beside it; any other type, such as a Long 3L, gives IAB_UNKNOWN_ERROR because it is not
     * an Integer.
     */
    public IabResult(Bundle bundle) {
        Object responseCode = bundle.get(RESPONSE_CODE);
        if (responseCode == null) {
            mCode = IAB_OK;
        } else if (responseCode instanceof Integer) {
            mCode = ((Integer) responseCode).intValue();
            mMessage = (String) bundle.get(RESPONSE_MESSAGE);
        } else {
            mCode = IAB_UNKNOWN_ERROR;
            mMessage = "Unexpected type for bundle response code.";
        }
    }

    public final int getCode() {
        return mCode;
    }

    public final String getMessage() {
        return mMessage;
    }

    /**
     * Only IAB_OK counts; the ErrCode values are never compared here.
     */
    public boolean isSuccess() {
        return mCode == IAB_OK;
    }

    @Override
    public String toString() {
        return "IabResult [mCode=" + mCode + ", mMessage=" + mMessage + "]";
    }

}
