package cn.m4399.recharge.utils.common;

import android.content.Context;

/**
 * Looks resources up by name at run time, in the package of the application context given to
 * init; before init every id is 0 and every string is "".
 */
public class FtnnRes {
    /**
     * This holds the application context, so keeping it static does not keep an Activity alive.
     */
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static int R(String name, String type) {
        if (sContext == null || name == null) {
            return 0;
        }
        // getIdentifier gives 0 for a name that does not exist, the same as before init.
        return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
    }

    public static int RLayout(String name) {
        return R(name, "layout");
    }

    public static int RId(String name) {
        return R(name, "id");
    }

    public static int RDrawable(String name) {
        return R(name, "drawable");
    }

    public static int RStyle(String name) {
        return R(name, "style");
    }

    public static int RAnim(String name) {
        return R(name, "anim");
    }

    public static int RDimen(String name) {
        return R(name, "dimen");
    }

    public static int RString(String name) {
        return R(name, "string");
    }

    /**
     * 字符串的值；名字为空或找不到时返回 ""
     */
    public static String RStringStr(String name) {
        int id = RString(name);
        // A non-zero id means init has run, so sContext is set here.
        return id == 0 ? "" : sContext.getString(id);
    }
}
