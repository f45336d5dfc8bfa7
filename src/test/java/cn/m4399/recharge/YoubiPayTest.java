package cn.m4399.recharge;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ui.widget.UserInfoView;
import cn.m4399.recharge.control.payimpl.YoubiImpl;
import cn.m4399.recharge.model.callbacks.FragmentSwitcher;
import cn.m4399.recharge.model.callbacks.OnPayFinishedListener;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.provider.PayConfig;
import cn.m4399.recharge.provider.PayRecord;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.concrete.other.PayResultFragment;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.stubs.StubRule;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YoubiPayTest {
    /**
     * Also used to build the token "tk-2046".
     */
    private static final String UID = "2046";

    @Rule
    public StubRule stubs = new StubRule();

    private Activity game;
    private RechargeCenter center;
    /**
     * Null means no result yet; reset before every payment.
     */
    private Integer code;
    private String msg;
    private String orderId;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        new RechargeSettings.Builder().setGameUnion("stubunion115").setGameKey("115")
                .setGameName("示例游戏").setGameCurrency("金币", 10).setIsConsoleGame(false)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).create();
        center = new RechargeCenter(game, new OnPayFinishedListener() {
            @Override
            public void onPayFinished(boolean ok, int statusCode, String m, RechargeOrder order) {
                code = statusCode;
                msg = m;
                orderId = order.getOrderId();
            }

            @Override
            public boolean notifyDeliverGoods(boolean paid, RechargeOrder order) {
                return false;
            }
        });
        // An array so the anonymous listener can hand back the loaded config.
        final JSONObject[] config = new JSONObject[1];
        PayConfig.getPayConfig().load(game, false, new PayConfig.OnConfigLoadedListener() {
            @Override
            public void onSuccess(JSONObject content) {
                config[0] = content;
            }

            @Override
            public void onFailure(int statusCode, String m) {
            }
        });
        // init needs the loaded config, so the asynchronous load is awaited first.
        StubRule.waitFor(() -> config[0] != null);
        center.init(config[0]);
    }

    /**
     * Places the game's order and opens the youbi page from the main page's icon grid; a later
     * order opens on the pay type used last.
     */
    private RechargeActivity openYoubiPage(String je) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", "tk-" + UID);
        params.put("uname", "player");
        params.put("uid", UID);
        params.put("server", "s1");
        params.put("je", je);
        params.put("subject", "钻石");
        // Cleared so a refused payment is seen as no callback.
        code = null;
        // No listener is passed here; results reach the one given to the RechargeCenter
        // constructor.
        center.pay(game, params);
        Intent intent = shadowOf(game).getNextStartedActivity();
        RechargeActivity rec = Robolectric.buildActivity(RechargeActivity.class, intent).setup().get();
        GridView grid = (GridView) rec.findViewById(FtnnRes.RId("payment_gridview"));
        // The grid is absent when the order reopens straight on the pay type used last.
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            TextView name = (TextView) item.findViewById(FtnnRes.RId("item_text"));
            if ("优币".equals(name.getText().toString())) {
                grid.performItemClick(item, i, i);
            }
        }
        // Runs the click's fragment switch queued on the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return rec;
    }

    private static TextView balanceText(Activity rec) {
        ViewGroup content = (ViewGroup) rec.findViewById(FtnnRes.RId("inquiry_bar"))
                .findViewById(FtnnRes.RId("content"));
        // The second child of the inquiry bar's content holds the balance.
        return (TextView) content.getChildAt(1);
    }

    /** The job: the page shows the fetched balance, pays within it, refuses more than it holds. */
    @Test
    public void paysWithTheBalanceAndRefusesMoreThanItHolds() throws Exception {
        final RechargeActivity rec = openYoubiPage("10");
        StubRule.waitFor(() -> balanceText(rec).getVisibility() == View.VISIBLE);
        // The server holds 30 for this uid; paying 10 leaves 30 − 10 = 20.
        assertEquals("30", balanceText(rec).getText().toString());
        rec.findViewById(FtnnRes.RId("goto_pay")).performClick();
        StubRule.waitFor(() -> code != null);
        assertEquals(9000, code.intValue());
        assertEquals(20, stubs.server().youbiBalance(UID));
        String order = stubs.server().lastOrder();
        assertTrue(stubs.server().isPaid(order));
        assertEquals(order, ((TextView) rec.findViewById(FtnnRes.RId("pay_eorder"))).getText().toString());

        final RechargeActivity rec2 = openYoubiPage("50");
        StubRule.waitFor(() -> balanceText(rec2).getVisibility() == View.VISIBLE);
        rec2.findViewById(FtnnRes.RId("goto_pay")).performClick();
        // 50 exceeds the 20 left, so it is refused locally: no result, no new order, balance
        // unchanged.
        assertEquals(FtnnRes.RStringStr("m4399_rec_youbi_not_sufficient"), ShadowToast.getTextOfLatestToast());
        assertNull(code);
        assertEquals(order, stubs.server().lastOrder());
        assertEquals(20, stubs.server().youbiBalance(UID));
    }

    /** Pays through YoubiImpl itself, with the balance the page would have fetched. */
    private void payDirect(String balance, String money, String mark) throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Arguments are token, name, uid, server, mark, money and subject.
        PayOrder order = PayOrder.getOrder().create("tk-" + UID, "player", UID, "s1", mark, money, "钻石");
        // The balance is static, so the afford check uses the value set here, not one fetched.
        YoubiImpl.setYbBalance(balance);
        code = null;
        new YoubiImpl(host, 86).transactor(order, new FragmentSwitcher() {
            @Override
            public void switchFragment(BaseFragment fragment, int id) {
            }

            @Override
            public void addResultFragment(PayResultFragment fragment, int id) {
            }
        });
        // Either a result or a refusal toast ends the wait.
        StubRule.waitFor(() -> code != null || ShadowToast.shownToastCount() > 0);
    }

    /** An amount equal to the balance passes; a balance never fetched counts as 0. */
    @Test
    public void affordCheckLetsTheWholeBalanceThroughButNotAnUnfetchedOne() throws Exception {
        stubs.server().setYoubiBalance(UID, 20);
        // An amount equal to the balance passes: 20 − 20 leaves 0.
        payDirect("20", "20", null);
        assertEquals(9000, code.intValue());
        assertEquals(0, stubs.server().youbiBalance(UID));

        // Without a reset, the earlier toast would end the next wait at once.
        ShadowToast.reset();
        payDirect(YoubiImpl.FailInquiryYoubi, "1", null);
        assertNull(code);
        assertEquals(FtnnRes.RStringStr("m4399_rec_youbi_not_sufficient"), ShadowToast.getTextOfLatestToast());
    }

    /** Paid gives 9000 with the order number; a repeated mark 5006; a refusal 7002 with its msg. */
    @Test
    public void exchangeAnswersGiveSuccessServerMessageOrRepeatMark() throws Exception {
        // The server holds 10, so after the first 10 is paid the third payment is refused there.
        stubs.server().setYoubiBalance(UID, 10);
        payDirect("10", "10", "mark-1");
        assertEquals(9000, code.intValue());
        assertEquals(stubs.server().lastOrder(), orderId);

        payDirect("10", "10", "mark-1");
        assertEquals(5006, code.intValue());

        payDirect("10", "10", "mark-2");
        // "10" passes the local check but the server has 0 left, so it answers 7002 with its
        // message.
        assertEquals(7002, code.intValue());
        assertEquals("优币余额不足，余额 0", msg);
    }

    /** The last pay type (youbi) reopens on an amount it lacks: the page where one is typed. */
    @Test
    public void typedAmountTheCheckerRefusesLosesItsLastCharacter() throws Exception {
        // Recorded as the last pay type, so the recharge page reopens on youbi with the 20000 it
        // cannot afford.
        PayRecord.addPayTimes(86);
        RechargeActivity rec = openYoubiPage("20000");
        EditText input = (EditText) rec.findViewById(FtnnRes.RId("input_sum"));
        TextView sum = (TextView) rec.findViewById(FtnnRes.RId("sum"));
        for (char c : "123456".toCharArray()) {
            input.getText().insert(input.getSelectionStart(), String.valueOf(c));
        }
        // The sixth digit is refused and dropped, leaving five.
        assertEquals("12345", input.getText().toString());
        assertEquals("12345", sum.getText().toString());
        // "105" loses its first digit: the refused "05" has the cursor at the start
        input.setText("105");
        input.setSelection(1);
        input.getText().delete(0, 1);
        assertEquals("5", sum.getText().toString());

        // Once the field is empty, the sum falls back to the order's 20000.
        input.getText().clear();
        assertEquals("20000", sum.getText().toString());
    }

    @Test
    public void userInfoShowsTheAccountTypeIcon() {
        UserInfoView view = new UserInfoView(game);
        TextView name = (TextView) view.findViewById(FtnnRes.RId("userinfo_username"));
        ImageView icon = (ImageView) view.findViewById(FtnnRes.RId("userinfo_account_type"));
        String[][] cases = {{"qq", "m4399_ope_account_type_qq"},
                {"weibo", "m4399_ope_account_type_sina_weibo"}, {"renren", "m4399_ope_account_type_unknow"}};
        for (String[] c : cases) {
            view.setAccountType(c[0]);
            assertEquals(View.VISIBLE, name.getVisibility());
            assertEquals(FtnnRes.RDrawable(c[1]), shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // The 4399 account type hides both the name and the icon.
        view.setAccountType("4399");
        assertEquals(View.GONE, name.getVisibility());
        assertEquals(View.GONE, icon.getVisibility());
    }
}
