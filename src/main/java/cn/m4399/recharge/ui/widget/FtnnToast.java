package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts with a duration in milliseconds: above 2000 ms shows long, otherwise short.
 */
public class FtnnToast {
    private static final int SHORT_DURATION = 2000;

    public static void showToast(Context context, String msg, int duration) {
        Toast.makeText(context, msg, toLength(duration)).show();
    }

    public static void showToast(Context context, int resId, int duration) {
        Toast.makeText(context, resId, toLength(duration)).show();
    }

    private static int toLength(int duration) {
        // Toast has only two lengths. For example, 2000 shows short and 2001 shows long.
        return duration > SHORT_DURATION ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
    }
}
