package cn.m4399.recharge;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.m4399.common.ProgressDialog;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.SingleOperateCenter;
import cn.m4399.recharge.control.inquiry.InqDispatcher;
import cn.m4399.recharge.model.order.InnerOrder;
import cn.m4399.recharge.model.order.PayState;
import cn.m4399.recharge.provider.db.OrderDBTransactor;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.stubs.StubRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static cn.m4399.stubs.StubRule.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderFollowUpTest {
    @Rule
    public StubRule stubs = new StubRule();

    /**
     * One "success:orderId" entry per notifyDeliverGoods call, in call order.
     */
    private final List<String> mDeliveries = new ArrayList<String>();
    /** Paid orders the game fails to deliver, before it delivers. */
    private int mRefusals;
    private Activity mGame;
    private RechargeActivity mRecharge;

    /**
     * Orders and queue entries persist across tests, so each test starts by clearing those in
     * PROCESSING.
     */
    private void startGame() throws Exception {
        initGame();
        // Orders and queue entries of earlier tests (the stand-in numbers its orders anew).
        OrderDBTransactor db = OrderDBTransactor.getInstance();
        for (InnerOrder o : db.queryOrderBy(PayState.PROCESSING)) {
            db.deleteOrder(o.getPorder());
        }
        InqDispatcher.clearInqOrder();
    }

    /** The game's activity is made (again, as after a rotation) and inits the SDK. */
    private void initGame() throws Exception {
        // The game: its activity is the launcher one.
        mGame = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowPackageManager pm = shadowOf(mGame.getPackageManager());
        // The game activity is registered as the package's launcher activity.
        pm.addActivityIfNotPresent(mGame.getComponentName());
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(mGame.getComponentName(), main);

        final boolean[] inited = new boolean[1];
        SingleOperateCenter.getInstance().init(mGame,
                new OperateCenterConfig.Builder().setGameKey("115").build(),
                new SingleOperateCenter.SingleRechargeListener() {
                    @Override
                    public void onRechargeFinished(boolean success, String message) {
                    }

                    @Override
                    public boolean notifyDeliverGoods(boolean success, RechargeOrder order) {
                        mDeliveries.add(success + ":" + order.getOrderId());
                        // Failed orders are always acknowledged. Paid ones are refused mRefusals
                        // times first: with 1, the first call returns false and the second true.
                        return !success || mRefusals-- <= 0;
                    }
                }, new SingleOperateCenter.OnInitFinishedListener() {
                    @Override
                    public void onInitFinished(JSONObject sdkConfig) {
                        inited[0] = true;
                    }
                });
        // The test waits for the config, since recharge needs it.
        waitFor(() -> inited[0]);
    }

    private RechargeActivity openRecharge() {
        SingleOperateCenter.getInstance().recharge(mGame, "10", "100金币");
        // The recharge page is started through the application, not mGame.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(RechargeActivity.class, next).setup().get();
    }

    /** Pays 10 yuan on the web-pay page; the page ends, the order stays unpaid. */
    private String placeUnpaidOrder() throws Exception {
        mRecharge = openRecharge();
        // A later recharge opens on the pay type used last.
        if (view("goto_pay") == null) {
            GridView grid = (GridView) view("payment_gridview");
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                View item = grid.getAdapter().getView(i, null, grid);
                if ("财付通".equals(((TextView) item.findViewById(FtnnRes.RId("item_text"))).getText().toString())) {
                    grid.performItemClick(item, i, i);
                }
            }
            idle();
        }
        view("goto_pay").performClick();
        waitFor(() -> payPage() != null);
        String order = stubs.server().lastOrder();
        WebView web = (WebView) payPage().getView().findViewById(FtnnRes.RId("pay_webview"));
        // Loading the notify page with ac=display ends the web pay page and shows pay_result,
        // while the order stays unpaid on the server.
        shadowOf(web).getWebViewClient().onPageStarted(web,
                "http://m.recharge.example/pay/sdk_pay_notify.php?ac=display&order=" + order, null);
        waitFor(() -> view("pay_result") != null);
        return order;
    }

    private DialogFragment payPage() {
        return (DialogFragment) mRecharge.getSupportFragmentManager().findFragmentByTag("FtnnPayWebDialog");
    }

    private View view(String id) {
        return mRecharge.findViewById(FtnnRes.RId(id));
    }

    /** The record entry of the main page opens the history page. */
    private ListView openHistoryPage() {
        mRecharge = openRecharge();
        // A recharge opened on the last used pay type goes back once to reach the main page with
        // the grid.
        if (view("payment_gridview") == null) {
            mRecharge.onBackPressed();
        }
        idle();
        // The record entry is a popup window shown over the main page.
        PopupWindow entry = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(entry.isShowing());
        entry.getContentView().performClick();
        idle();
        return (ListView) view("lv_order_list");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The follow-up asks about one order each 6 s. */
    private static void idleFor(long millis) throws Exception {
        // Real time passes, because the follow-up runs on its own threads.
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(mGame.getSystemService(NotificationManager.class));
    }

    /**
     * Searches every state for the order; -1 if it is not found. Here 3 appears while unpaid, 1
     * once paid and 2 when failed.
     */
    private static int stateOf(String porder) {
        for (PayState s : PayState.values()) {
            for (InnerOrder o : OrderDBTransactor.getInstance().queryOrderBy(s)) {
                if (o.getPorder().equals(porder)) {
                    return s.getId();
                }
            }
        }
        return -1;
    }

    @Test
    public void unpaidOrderIsListedOnHistoryPageAndRefreshedThereOncePaid() throws Exception {
        startGame();
        String order = placeUnpaidOrder();
        assertEquals(3, stateOf(order));

        ListView list = openHistoryPage();
        assertEquals(1, list.getAdapter().getCount());
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
        String[] texts = new String[4];
        for (int i = 0; i < 4; i++) {
            texts[i] = ((TextView) row.getChildAt(i)).getText().toString();
        }
        // The first column is the order time, formatted as "yyyy-MM-dd HH:mm".
        assertTrue(texts[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals("[100金币, 10元, 处理中]", Arrays.toString(Arrays.copyOfRange(texts, 1, 4)));

        stubs.server().markPaid(order);
        // Refreshing asks about the listed orders. The toast counts the changed ones, and the paid
        // order leaves the list.
        view("ll_refresh_order").performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("刷新完成，共有1个订单状态已更新", ShadowToast.getTextOfLatestToast());
        assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertEquals(View.VISIBLE, view("tv_no_record").getVisibility());
        waitFor(() -> !mDeliveries.isEmpty());
        assertEquals("[true:" + order + "]", mDeliveries.toString());
        assertEquals(1, stateOf(order));
    }

    @Test
    public void unpaidOrderStaysProcessingThenPaidOrderIsDeliveredOnce() throws Exception {
        startGame();
        String order = placeUnpaidOrder();
        // The player looks at the history page and leaves it: the order goes back to the follow-up.
        openHistoryPage();
        view("ll_record_back").performClick();
        // 7 s is more than one 6 s interval, so at least one ask found the order still unpaid.
        idleFor(7000);
        assertEquals(3, stateOf(order));
        assertTrue(mDeliveries.isEmpty());

        stubs.server().markPaid(order);
        waitFor(() -> !mDeliveries.isEmpty());
        waitFor(() -> stubs.server().isMarkChecked(order));
        assertEquals(1, stateOf(order));
        List<Notification> ntfs = notifications().getAllNotifications();
        assertEquals(1, ntfs.size());
        assertEquals("示例游戏充值成功", ntfs.get(0).tickerText.toString());
        assertEquals("充值成功", ntfs.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("您购买的100金币已到账", ntfs.get(0).extras.getString(Notification.EXTRA_TEXT));
        // Another 8 s covers more than one interval, and the paid order is still delivered only
        // once.
        idleFor(8000);
        assertEquals("[true:" + order + "]", mDeliveries.toString());
    }

    @Test
    public void paidOrderIsDeliveredOnceAfterSecondInit() throws Exception {
        startGame();
        String order = placeUnpaidOrder();
        // A second init, as after a rotation, must not lead to a second delivery.
        initGame();
        stubs.server().markPaid(order);
        waitFor(() -> !mDeliveries.isEmpty());
        idleFor(8000);
        assertEquals("[true:" + order + "]", mDeliveries.toString());
    }

    @Test
    public void followUpAsksLessOftenAndGivesUpAfterHundredAsks() {
        InnerOrder o = new InnerOrder();
        List<Integer> asked = new ArrayList<Integer>();
        for (int count = 1; count <= 30; count++) {
            o.setCount(count);
            if (o.consumable()) {
                asked.add(count);
            }
        }
        // The expected list pins the ask schedule: every count up to 4, then ever wider gaps.
        assertEquals("[1, 2, 3, 4, 6, 8, 10, 12, 14, 15, 18, 20, 24, 25, 30]", asked.toString());
        o.setCount(100);
        assertFalse(o.toLimit());
        // Count 100 is still within the limit; 101 is past it.
        o.setCount(101);
        assertTrue(o.toLimit());
    }

    private static InnerOrder order(String porder, long ptime, int state) {
        // Only porder, ptime and state differ between these orders.
        return new InnerOrder("3000001", "", "示例游戏", "stubunion115", "", "69", "m-" + porder, "20",
                "200金币", String.valueOf(ptime), porder, state);
    }

    @Test
    public void abnormalOrdersAreProcessingOnesWithinLifetimeNewestFirst() throws Exception {
        startGame(); // pay_order_lifetime 7
        OrderDBTransactor db = OrderDBTransactor.getInstance();
        // With no such orders the result is null, not an empty array.
        assertNull(db.queryAbnormalOrder());
        // With a lifetime of 7 days, the 8-day order is expired, the paid one is not PROCESSING,
        // and the rest come newest first.
        long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
        db.insert(order("q-older", now - 2 * day, 3));
        db.insert(order("q-expired", now - 8 * day, 3));
        db.insert(order("q-paid", now, 1));
        db.insert(order("q-newer", now - 3600 * 1000L, 3));
        InnerOrder[] found = db.queryAbnormalOrder();
        assertEquals(2, found.length);
        assertEquals("q-newer", found[0].getPorder());
        assertEquals("q-older", found[1].getPorder());
    }

    @Test
    public void undeliveredOrderIsOfferedAgainAndFailedOrderOpensAfterSales() throws Exception {
        startGame();
        // The first delivery of the paid order is refused, so it must be offered again.
        mRefusals = 1;
        String order = placeUnpaidOrder();
        stubs.server().markPaid(order);
        // No answer of the stand-in fails an order; the notify queue is where a failed one goes.
        OrderDBTransactor.getInstance().insert(order("f-1", System.currentTimeMillis(), 3));
        InqDispatcher.addNtfOrder(new InnerOrder(order("f-1", 0, 3), 2));

        waitFor(() -> mDeliveries.contains("false:f-1"));
        assertEquals(2, stateOf("f-1"));
        Notification failed = notifications().getAllNotifications().get(0);
        assertEquals("示例游戏充值失败", failed.tickerText.toString());
        // The failed-order notification opens a web page through an ACTION_VIEW intent.
        Intent open = shadowOf(failed.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://forum.vendor.example/forums-thread-tagid-81906-id-44627948.html", open.getDataString());

        waitFor(() -> mDeliveries.contains("true:" + order));
        // Only the failure notification exists, because the refused delivery gave no success
        // notification.
        assertEquals(1, notifications().size());
        // Opening and leaving the history page keeps the refused order in the follow-up.
        openHistoryPage();
        view("ll_record_back").performClick();
        // The third call is the refused order offered again after leaving the history page.
        waitFor(() -> mDeliveries.size() == 3);
        // The failed and the paid order are followed up on their own threads, in either order.
        List<String> delivered = new ArrayList<String>(mDeliveries);
        Collections.sort(delivered);
        assertEquals("[false:f-1, true:" + order + ", true:" + order + "]", delivered.toString());
        assertEquals(1, stateOf(order));
        assertEquals(2, notifications().size());
    }
}
