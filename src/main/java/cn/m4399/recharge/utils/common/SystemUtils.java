package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Device and package queries that log failures and return null, "" or -1 instead of throwing.
 */
public class SystemUtils {
    protected static final String TAG = "SystemUtils";

    /**
     * The host app's info with its meta-data, null when it cannot be read.
     */
    public static ApplicationInfo getAppInfo(Context context) {
        try {
            // GET_META_DATA is needed, or metaData is left null.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            FtnnLog.e(TAG, "Get application info failed: " + e.getMessage());
            return null;
        }
    }

    public static PackageInfo getPkgInfo(Context context) {
        try {
            // With flags 0, only the basic fields such as versionName are filled.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            FtnnLog.e(TAG, "Get package info failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * A meta-data value of the application, null when missing.
     */
    public static Object getMetadata(Context context, String name) {
        ApplicationInfo ai = getAppInfo(context);
        if (ai == null) {
            return null;
        }
        Bundle metaData = ai.metaData;
        // The type is what the manifest gave, e.g. a numeric value comes back as an Integer, not a
        // String.
        return metaData == null ? null : metaData.get(name);
    }

    /**
     * Type name of the active network, e.g. "WIFI" or "MOBILE"; "" when offline or unknown.
     */
    public static String getActiveNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // A network that is present but still connecting counts as offline.
            if (info != null && info.isConnected()) {
                return info.getTypeName();
            }
        } catch (SecurityException e) {
            FtnnLog.e(TAG, "Read network state failed: " + e.getMessage());
        }
        return "";
    }

    /**
     * The device's ANDROID_ID, "" when absent.
     */
    public static String getUniqueID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static DisplayMetrics getResolution(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static String getImsi(Context context) {
        try {
            TelephonyManager tm = getTelephonyManager(context);
            // Reading the subscriber id needs the phone-state permission; null means no SIM or no
            // value.
            String imsi = tm == null ? null : tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (SecurityException e) {
            FtnnLog.e(TAG, "Read imsi failed: " + e.getMessage());
            return "";
        }
    }

    public static String getTelNum(Context context) {
        try {
            TelephonyManager tm = getTelephonyManager(context);
            String num = tm == null ? null : tm.getLine1Number();
            return num == null ? "" : num;
        } catch (SecurityException e) {
            FtnnLog.e(TAG, "Read phone number failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * The SMS pay type of the SIM's operator: 79 China Mobile, 80 China Unicom, 81 China Telecom,
     * -1 for no SIM or any other operator.
     */
    public static int getSMSType(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        // An empty operator string matches none of the codes below and also gives -1.
        String operator = tm == null ? null : tm.getSimOperator();
        if (operator == null) {
            return -1;
        }

        if ("46000".equals(operator) || "46002".equals(operator) || "46007".equals(operator)) {
            return 79;
        } else if ("46001".equals(operator) || "46006".equals(operator)) {
            return 80;
        } else if ("46003".equals(operator) || "46005".equals(operator)
                || "46011".equals(operator)) {
            return 81;
        }
        return -1;
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
