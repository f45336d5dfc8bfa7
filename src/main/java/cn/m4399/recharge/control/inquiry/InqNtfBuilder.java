/*
 * Builds the status-bar notice for an order whose inquiry has finished. buildInqNtf returns null
 * unless the context is an Activity that is not finishing. Otherwise it picks ticker, title and
 * text from string resources according to the order's success, uses the app's own icon, and
 * numbers each notice from a static counter. A tap target is set only for failed orders, and it
 * opens an after-sales page.
 */
package cn.m4399.recharge.control.inquiry;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.order.InnerOrder;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

public class InqNtfBuilder {
    private static final String TAG = "InqNtfBuilder";
    private static final String AFTER_SALES_URL = "http://forum.vendor.example/forums-thread-tagid-81906-id-44627948.html";

    /**
     * Shared by all builder instances and pre-incremented, so the first notice is number 1;
     * InqDispatcher uses this number as the notification id.
     */
    private static int sNtfId = 0;

    public Notification buildInqNtf(Context context, InnerOrder o) {
        // 上下文必须为 Activity
        if (context == null || !(context instanceof Activity)) {
            return null;
        }
        Activity a = (Activity) context;
        // 如果当前游戏界面已销毁，则不再提醒
        if (a.isFinishing()) {
            return null;
        }

        boolean success = o.success();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context).setTicker(getTickerText(success))
                .setSmallIcon(FtnnRes.RDrawable("m4399_rec_small_ftnn_logo"))
                .setLargeIcon(BitmapFactory.decodeResource(
                        context.getResources(), getGameIcon(context)))
                .setContentTitle(getContentTitle(success))
                .setContentText(getContentText(o.getSubject(), success))
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setNumber(++sNtfId);
        Intent intent = buildNtfIntent(a, success);
        if (intent != null) {
            // FLAG_CANCEL_CURRENT with request code 0 cancels any earlier PendingIntent that
            // matches the new one, so only the newest matching failure notice keeps a working tap
            // target.
            PendingIntent contentIntent = PendingIntent.getActivity(context,
                    0,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(contentIntent);
        }
        return mBuilder.build();
    }

    /**
     * Returns the application's icon resource id, or 0 when the package info cannot be found.
     */
    private int getGameIcon(Context context) {
        int i = 0;
        try {
            i = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    0).icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * The chosen resource string is used as a format pattern, with the game name as its one
     * argument.
     */
    private String getTickerText(boolean success) {
        String gameName = RechargeSettings.getSettings().getGameName();
        return String
                .format(getString(success ? "m4399_rec_ntf_ticker_text_success"
                        : "m4399_rec_ntf_ticker_text_failed"),
                        gameName);
    }

    private String getContentTitle(boolean success) {
        return success ? getString("m4399_rec_ntf_content_title_success")
                : getString("m4399_rec_ntf_content_title_failed");
    }

    /**
     * Each plus sign in the goods subject is replaced by the localized joiner; for example A+B
     * becomes A, then the joiner text, then B.
     */
    private String getContentText(String goods, boolean success) {
        String ntfSubject = goods.replace("+",
                getString("m4399_rec_ntf_content_and"));
        return String.format(getString(success ? "m4399_rec_ntf_content_success_text"
                : "m4399_rec_ntf_content_failed_text"),
                ntfSubject);
    }

    /**
     * 成功：暂不跳转；失败：跳到售后服务页面
     */
    private Intent buildNtfIntent(Activity a, boolean success) {
        // Returns null on success, so buildInqNtf sets no content intent for successful orders.
        Intent i = null;
        if (success) {
            Intent launchIntent = a.getPackageManager()
                    .getLaunchIntentForPackage(a.getPackageName());

            String launchCmp = launchIntent.getComponent().getClassName();
            String currentCmp = a.getIntent().getComponent().getClassName();

            FtnnLog.v(TAG, launchCmp + ": " + currentCmp);
            // The launcher comparison only logs; neither branch sets the intent.
            if (launchCmp.equals(currentCmp)) {
                // If current component is the launcher component, just ignore.
            }
        } else {
            // 优先使用设置的售后地址，否则跳转到默认售后论坛页面
            String url = RechargeSettings.getSettings().getAfterSalesUrl();
            if (StringUtils.isEmpty(url)) {
                url = AFTER_SALES_URL;
            }
            // Whatever address remains after the fallback is opened as-is by a view intent.
            Uri uri = Uri.parse(url);
            i = new Intent(Intent.ACTION_VIEW, uri);
        }
        return i;
    }

    /**
     * Looks strings up by resource name through FtnnRes rather than by generated ids.
     */
    private String getString(String string) {
        return FtnnRes.RStringStr(string);
    }
}
