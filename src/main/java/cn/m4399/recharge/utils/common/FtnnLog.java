package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Log wrapper; v/d/i print only after setLogEnabled(true). Errors also print when the host app
 * is debuggable, which init reads once.
 */
public class FtnnLog {
    private static boolean sLogEnabled = false;
    private static boolean sDebuggable = false;

    public static void init(Context context) {
        ApplicationInfo ai = context.getApplicationInfo();
        // This is read only here; before init, errors print only after setLogEnabled(true).
        sDebuggable = ai != null && (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    /**
     * The arguments are joined with ", ", so no arguments log an empty line.
     */
    public static void v(String tag, Object... msg) {
        if (sLogEnabled) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < msg.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(msg[i]);
            }
            Log.v(tag, sb.toString());
        }
    }

    public static void d(String tag, String msg) {
        if (sLogEnabled) {
            // String.valueOf logs a null message as "null".
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (sLogEnabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (sLogEnabled || sDebuggable) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
