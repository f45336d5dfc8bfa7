package cn.m4399.recharge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.SingleOperateCenter;
import cn.m4399.operate.provider.MARCO;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.recharge.provider.PayRecord;
import cn.m4399.recharge.provider.PayTypeVector;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.widget.FtnnInstructDialog;
import cn.m4399.recharge.ui.widget.FtnnSmsDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.stubs.StubRule;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts a recharge, then builds RechargeActivity from the intent the game activity
 * started, so the page is checked as the player would see it.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeJobTest {
    @Rule
    public StubRule stubs = new StubRule();

    /**
     * Every onRechargeFinished call is stored as "success:message", so a test can prove a result
     * was reported exactly once.
     */
    private final List<String> mResults = new ArrayList<String>();
    /**
     * Holds the success flag of every notifyDeliverGoods call, in call order.
     */
    private final List<Boolean> mDeliveries = new ArrayList<Boolean>();
    private Activity mGame;

    /** Robolectric keeps static state between tests; a new process starts without it. */
    @Before
    public void newProcess() throws Exception {
        // Both pay counters are reset because they decide whether the SMS icon is hidden and which
        // page a new recharge opens.
        setStatic(PayRecord.class, null, "sDisplayTimes", 0);
        setStatic(PayRecord.class, null, "sPayTimes", 0);
        // Clearing the config makes initFacade load it again, which
        // rechargeBeforeConfigLoadsItFirst depends on.
        setStatic(SDKEnvironment.class, SDKEnvironment.getInstance(), "mSdkConfig", null);
        // This flag lives on the singleton, so only the test that needs it turns it on.
        SingleOperateCenter.getInstance().setSupportExcess(false);
        mGame = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void rechargeShowsMainPageAndCancelReports6001Once() throws Exception {
        initFacade("115", true);
        ActivityController<RechargeActivity> page = recharge("15");
        View main = page.get().findViewById(FtnnRes.RId("frag_content"));
        assertEquals("15", text(main, "sum"));
        // The subject is the sum times the currency ratio: 15 × 10 = 150 coins.
        assertEquals("商品：150金币", text(main, "subject"));
        assertEquals(View.GONE, main.findViewById(FtnnRes.RId("role_info")).getVisibility());
        // With excess off, the two card types listed in the next test are not offered at 15.
        assertEquals(Arrays.asList("财付通", "骏网一卡通", "微信支付", "优币", "网上银行"), icons(page));

        main.findViewById(FtnnRes.RId("sdk_cancel")).performClick();
        page.destroy();
        // Destroying the page after cancel must not add a second result.
        assertEquals(Arrays.asList("false:" + FtnnRes.RStringStr("m4399_rec_result_6001")), mResults);
        // A cancel still notifies delivery once, with false.
        assertEquals(Arrays.asList(false), mDeliveries);
    }

    @Test
    public void amountHidesTypesItMissesUnlessExcessIsSupported() throws Exception {
        initFacade("115", true);
        SingleOperateCenter.getInstance().setSupportExcess(true);
        // 15 is within every maximum; 600 is above the cards' (100 and 500), not the ranges'.
        assertEquals(Arrays.asList("财付通", "骏网一卡通", "盛大一卡通", "充值卡", "微信支付", "优币", "网上银行"),
                icons(recharge("15")));
        assertEquals(Arrays.asList("财付通", "微信支付", "优币", "网上银行"), icons(recharge("600")));
    }

    @Test
    public void typeIsInMaintenanceOnlyWithinItsWindow() throws Exception {
        JSONObject config = payConfig();
        // 69 runs from an hour ago to an hour ahead, so it is in maintenance now.
        maintain(config, "69", -1, 1);
        // 70 ended an hour ago, 86 started an hour ago with no end, and 710 only starts in an
        // hour.
        maintain(config, "70", -2, -1);
        maintain(config, "86", -1, 0);
        maintain(config, "710", 1, 0);
        ActivityController<RechargeActivity> page = pay(onlineCenter(config));
        assertTrue(PayTypeVector.getPayType(69).inMaintenance());
        assertFalse(PayTypeVector.getPayType(70).inMaintenance());
        assertTrue(PayTypeVector.getPayType(86).inMaintenance());
        assertFalse(PayTypeVector.getPayType(710).inMaintenance());

        final GridView grid = grid(page);
        final ImageView icon = (ImageView) grid.getChildAt(0).findViewById(FtnnRes.RId("item_image"));
        // The icon becomes a LayerDrawable only after a later load, so the click waits for it.
        StubRule.waitFor(() -> icon.getDrawable() instanceof LayerDrawable);
        // The first cell is 财付通, which is in maintenance. It shows an instruction dialog and the
        // main page (67) stays current.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Dialog shutdown = ShadowDialog.getLatestDialog();
        assertTrue(shutdown instanceof FtnnInstructDialog);
        assertEquals("财付通维护中，请选择其他方式。", text(shutdown.getWindow().getDecorView(), "instruction"));
        assertEquals(67, page.get().getFragId());

        // 70's window is over, so it opens its own page once the main looper has run the
        // transaction.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        shadowOf(page.get().getMainLooper()).idle();
        assertEquals(70, page.get().getFragId());
    }

    @Test
    public void firstCloseOffersSmsOnceWhenSimHasSmsType() throws Exception {
        // A SIM operator is set before init so that an SMS type is loaded for it.
        shadowOf((android.telephony.TelephonyManager) mGame.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46000");
        initFacade("115", true);

        ActivityController<RechargeActivity> page = recharge("10");
        GridView grid = grid(page);
        assertEquals("短信", text(grid.getChildAt(4), "item_text"));
        // On the first display of the main page the SMS cell is kept in the grid but made
        // invisible.
        assertEquals(View.INVISIBLE, grid.getChildAt(4).getVisibility());
        // The first close offers SMS instead of reporting, and nothing is reported until the offer
        // is cancelled.
        page.get().findViewById(FtnnRes.RId("sdk_cancel")).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof FtnnSmsDialog && offer.isShowing());
        assertTrue(mResults.isEmpty());
        assertFalse(page.get().isFinishing());
        offer.findViewById(FtnnRes.RId("sms_hint_cancel")).performClick();
        assertEquals(1, mResults.size());
        assertTrue(page.get().isFinishing());

        page = recharge("10");
        assertEquals(View.VISIBLE, grid(page).getChildAt(4).getVisibility());
        page.get().findViewById(FtnnRes.RId("sdk_cancel")).performClick();
        // The second close reuses no new offer, because the latest dialog is still the first one.
        // It reports and finishes at once.
        assertSame(offer, ShadowDialog.getLatestDialog());
        assertEquals(2, mResults.size());
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void nextRechargeOpensLastChannelExceptMultiCardSmsAndMaintenance() throws Exception {
        JSONObject config = payConfig();
        maintain(config, "69", -1, 1);
        RechargeCenter center = onlineCenter(config);
        // Each pair is the last paid type and the page that opens. 68, 79 and 69 are the
        // multi-card, SMS and maintained cases of the test name, and all fall back to main (67).
        int[][] lastToFirst = {{70, 70}, {68, 67}, {79, 67}, {69, 67}};
        for (int[] c : lastToFirst) {
            // The loop relies on the most recently recorded type deciding the page, not earlier
            // ones.
            PayRecord.addPayTimes(c[0]);
            ActivityController<RechargeActivity> page = pay(center);
            assertEquals(c[1], page.get().getIntent().getIntExtra("dId", -1));
            assertEquals(c[1], page.get().getFragId());
            // Back from whichever page opened must leave main (67) current.
            page.get().onBackPressed();
            assertEquals(67, page.get().getFragId());
        }
    }

    @Test
    public void backAfterReturningToMainKeepsMainCurrent() throws Exception {
        RechargeActivity act = pay(onlineCenter(payConfig())).get();
        act.gotoPayFragment(70);
        // Each transaction is committed before the next step, so back sees the real stack: 70,
        // then 710, then main.
        act.getSupportFragmentManager().executePendingTransactions();
        act.gotoPayFragment(710);
        act.getSupportFragmentManager().executePendingTransactions();
        act.backToMainFragment();
        act.getSupportFragmentManager().executePendingTransactions();
        act.onBackPressed();
        assertEquals(67, act.getFragId());
    }

    @Test
    public void rechargeBeforeConfigLoadsItFirstAndFailedLoadReports66() throws Exception {
        // Without waiting, the recharge itself must trigger the config load before showing the
        // page.
        final JSONObject[] loaded = initFacade("115", false);
        assertEquals("10", text(recharge("10").get().findViewById(FtnnRes.RId("frag_content")), "sum"));
        StubRule.waitFor(() -> loaded[0] != null);

        setStatic(SDKEnvironment.class, SDKEnvironment.getInstance(), "mSdkConfig", null);
        // Key "999" gets no config. The failure is reported as message 66 and no page is started.
        initFacade("999", false);
        SingleOperateCenter.getInstance().recharge(mGame, "10", "");
        StubRule.waitFor(() -> !mResults.isEmpty());
        assertEquals(Arrays.asList("false:" + MARCO.eMsgs.get(66)), mResults);
        assertNull(shadowOf(mGame).getNextStartedActivity());
    }

    @Test
    public void rechargeCenterPayWithoutConfigLoadsItFromServer() throws Exception {
        // With no config given, pay fetches one. The role line shows the uname param.
        ActivityController<RechargeActivity> page = pay(onlineCenter(null));
        View main = page.get().findViewById(FtnnRes.RId("frag_content"));
        assertEquals("角色：玩家", text(main, "role_info"));
        assertEquals(7, grid(page).getAdapter().getCount());
    }

    /**
     * Returns the holder the config callback fills, so callers that do not wait can poll it later.
     */
    private JSONObject[] initFacade(String gameKey, boolean waitForConfig) throws Exception {
        OperateCenterConfig config = new OperateCenterConfig.Builder().setGameKey(gameKey).build();
        final JSONObject[] loaded = new JSONObject[1];
        SingleOperateCenter.getInstance().init(mGame, config, new SingleOperateCenter.SingleRechargeListener() {
            @Override
            public void onRechargeFinished(boolean success, String message) {
                mResults.add(success + ":" + message);
            }

            @Override
            public boolean notifyDeliverGoods(boolean success, RechargeOrder order) {
                mDeliveries.add(success);
                return false;
            }
        }, sdkConfig -> loaded[0] = sdkConfig);
        if (waitForConfig) {
            StubRule.waitFor(() -> loaded[0] != null);
        }
        return loaded;
    }

    private ActivityController<RechargeActivity> recharge(String money) throws Exception {
        SingleOperateCenter.getInstance().recharge(mGame, money, "");
        return nextPage();
    }

    /** An online game's RechargeCenter, with the given pay config or none applied. */
    private RechargeCenter onlineCenter(JSONObject config) {
        // Sets the game's union, key and currency ratio (10 coins per unit) before the center is
        // built.
        new RechargeSettings.Builder().setGameUnion("stubunion115").setGameKey("115")
                .setGameCurrency("金币", 10).create();
        RechargeCenter center = new RechargeCenter(mGame, null);
        center.init(config);
        return center;
    }

    private ActivityController<RechargeActivity> pay(RechargeCenter center) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        for (String[] kv : new String[][]{{"token", "t0"}, {"uname", "玩家"}, {"uid", "123"}, {"server", "1"}, {"je", "10"}}) {
            params.put(kv[0], kv[1]);
        }
        center.pay(mGame, params);
        return nextPage();
    }

    private ActivityController<RechargeActivity> nextPage() throws Exception {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call sees only later
        // starts.
        StubRule.waitFor(() -> (next[0] = shadowOf(mGame).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(RechargeActivity.class, next[0]).setup();
    }

    private static JSONObject payConfig() throws Exception {
        // The path is relative, so tests must run from the module root.
        String data = new String(Files.readAllBytes(Paths.get("stubs/config.json")), "UTF-8");
        return new JSONObject(data).getJSONObject("pay_config");
    }

    /** Stat "0" with a window from/to now plus the given hours; 0 leaves that end out. */
    private static void maintain(JSONObject config, String id, int fromHours, int toHours) throws Exception {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis();
        // The offset is in milliseconds: -2 hours gives now − 7,200,000.
        config.getJSONObject(id).put("stat", "0")
                .put("mt_start_time", fmt.format(new Date(now + fromHours * 3600000L)))
                .put("mt_end_time", toHours == 0 ? "" : fmt.format(new Date(now + toHours * 3600000L)));
    }

    private static GridView grid(ActivityController<RechargeActivity> page) {
        return (GridView) page.get().findViewById(FtnnRes.RId("payment_gridview"));
    }

    private static List<String> icons(ActivityController<RechargeActivity> page) {
        GridView grid = grid(page);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A fresh cell is built for every position, so names are read even for cells not laid
            // out or made invisible.
            names.add(text(grid.getAdapter().getView(i, null, grid), "item_text"));
        }
        return names;
    }

    private static String text(View root, String name) {
        return ((TextView) root.findViewById(FtnnRes.RId(name))).getText().toString();
    }

    /**
     * A null target sets a static field. A target object sets an instance field, such as
     * mSdkConfig on the singleton.
     */
    private static void setStatic(Class<?> cls, Object target, String field, Object value) throws Exception {
        java.lang.reflect.Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }
}
