package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.SingleOperateCenter;
import cn.m4399.recharge.model.PayIco;
import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.provider.PayRecord;
import cn.m4399.recharge.provider.PayTypeVector;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.fragment.concrete.SmsHitFragment;
import cn.m4399.recharge.ui.fragment.concrete.SmsMissFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.SmsCfmFragment;
import cn.m4399.recharge.ui.fragment.concrete.other.PayResultFragment;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.stubs.StubRule;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Each test sets the SIM operator and the amount, opens the recharge page and drives the SMS flow
 * by its view ids.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsPayTest {
    @Rule
    public StubRule stubs = new StubRule();

    private Activity mGame;
    private RechargeActivity mPage;

    @After
    public void tearDown() {
        // These values are static, so they are put back after every test.
        PayCONST.SMS_EXTENTION = -1;
        SingleOperateCenter.getInstance().setSupportExcess(false);
    }

    @Test
    public void paysTenBySms() throws Exception {
        open("46000", "10", false);
        clickIcon("短信");
        // For this SIM the first tap leads to a confirm page, and the second tap sends the SMS.
        click("goto_pay");
        click("goto_pay");

        ShadowSmsManager.TextSmsParams sms = lastSms();
        assertEquals("1069009579", sms.getDestinationAddress());
        // The server must accept the exact number and text sent, before the page moves to the
        // result.
        assertNotNull(stubs.server().receiveSms(sms.getDestinationAddress(), sms.getText()));
        StubRule.waitFor(() -> current() instanceof PayResultFragment);
    }

    @Test
    public void missedAmountSnapsToNearestRecommended() throws Exception {
        // The SMS type has no 8, so with excess on the page opens on the nearest recommended
        // amount, 10.
        open("46000", "8", true);
        clickIcon("短信");
        assertTrue(current() instanceof SmsMissFragment);
        assertEquals("10", text("sum"));

        // 1,2,5,10,20,30: the ones under the order's amount are greyed, 10 is chosen
        GridView grid = (GridView) view("rmd_gridview");
        for (int i = 0; i < 6; i++) {
            Button b = (Button) grid.getChildAt(i).findViewById(FtnnRes.RId("rmd_item"));
            // The amounts 1, 2 and 5 sit at positions 0–2 and are disabled. Only 10, at position
            // 3, is selected.
            assertEquals(i >= 3, b.isEnabled());
            assertEquals(i == 3, b.isSelected());
        }
        // a recycled cell takes the state of its new amount
        Button b = (Button) grid.getAdapter().getView(3, grid.getAdapter().getView(0, null, grid), grid)
                .findViewById(FtnnRes.RId("rmd_item"));
        assertTrue(b.isEnabled());
        b = (Button) grid.getAdapter().getView(0, grid.getAdapter().getView(3, null, grid), grid)
                .findViewById(FtnnRes.RId("rmd_item"));
        assertFalse(b.isSelected());
        // one row shown, scrolled to 10,20,30: 20 is tapped, then 10 again
        grid.measure(0, 0);
        // A height of 45 fits one row. After the scroll, child 0 is 10 and child 1 is 20.
        grid.layout(0, 0, 1000, 45);
        grid.scrollListBy(100);
        grid.getChildAt(1).findViewById(FtnnRes.RId("rmd_item")).performClick();
        grid.getChildAt(0).findViewById(FtnnRes.RId("rmd_item")).performClick();
        // Tapping 10 again must clear the selection from 20, so only one amount is ever selected.
        assertFalse(grid.getChildAt(1).findViewById(FtnnRes.RId("rmd_item")).isSelected());
        click("goto_pay");
        assertEquals("资费：10元，由运营商代收", text("sms_good_fee"));
    }

    @Test
    public void confirmsFirstFor79And80AndTheExtensionOnly() throws Exception {
        // 80 (China Unicom SIM): its own confirm page, with its hotline
        open("46001", "10", false);
        clickIcon("短信");
        assertEquals("下一步", text("goto_pay"));
        click("goto_pay");
        assertTrue(current() instanceof SmsCfmFragment);
        assertEquals("如有疑问请拨打运营商客服电话10010", text("sms_hotline"));
        // Nothing is sent before the user confirms.
        assertNull(lastSms());

        // the game's primary SMS type (unknown SIM)
        openWithExtension(83);
        clickIcon("短信");
        // The title tells this page apart from the carrier types' page.
        assertEquals("短信充值", text("sdk_title"));
        click("goto_pay");
        assertTrue(current() instanceof SmsCfmFragment);
        assertEquals("资费：10元，由运营商代收", text("sms_good_fee"));
        assertEquals("如有疑问请拨打运营商客服电话400-000-4399", text("sms_hotline"));
        assertNull(lastSms());

        // 81 (China Telecom SIM) pays at once
        open("46003", "10", false);
        clickIcon("短信");
        click("goto_pay");
        // 81 goes straight to the hit page after sending, with no confirm page.
        assertTrue(current() instanceof SmsHitFragment);
        assertEquals("1069009581", lastSms().getDestinationAddress());
    }

    @Test
    public void loadsOnlyTheSmsTypeOfTheSimOperator() throws Exception {
        open("46001", "10", false);
        assertNotNull(PayTypeVector.getPayType(80));
        assertNull(PayTypeVector.getPayType(79));
        assertNull(PayTypeVector.getPayType(81));

        // An empty operator loads none of 79, 80 or 81, so no SMS icon can appear.
        open("", "10", false);
        assertNull(PayTypeVector.getPayType(79));
        assertNull(PayTypeVector.getPayType(80));
        assertNull(PayTypeVector.getPayType(81));
        GridView grid = (GridView) view("payment_gridview");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            assertFalse(((PayIco) grid.getAdapter().getItem(i)).isSmsType);
        }
    }

    /** A console game's recharge through the facade, against the stand-in's config. */
    private void open(String operator, String money, boolean supportExcess) throws Exception {
        // The SIM is set before init, because the loaded SMS type follows the operator.
        setSim(operator);
        // A fresh game activity means getNextStartedActivity returns only this recharge's intent.
        mGame = Robolectric.buildActivity(Activity.class).setup().get();
        final JSONObject[] config = new JSONObject[1];
        SingleOperateCenter center = SingleOperateCenter.getInstance();
        center.setSupportExcess(supportExcess);
        center.init(mGame, new OperateCenterConfig.Builder().setGameKey("115").build(), null,
                sdkConfig -> config[0] = sdkConfig);
        StubRule.waitFor(() -> config[0] != null);
        center.recharge(mGame, money, "金币");
        showPage();
    }

    /** A game that names its own SMS type (primary_sms) and hands RechargeCenter its config. */
    private void openWithExtension(int id) throws Exception {
        // With an empty operator no carrier SMS type is loaded, so the only SMS icon is the
        // primary one.
        setSim("");
        new RechargeSettings.Builder().setGameUnion("stubunion115").setGameCurrency("金币", 10)
                .setIsConsoleGame(true).setPrimarySms(id).create();
        // mGame is the activity from a preceding open call, so this must not be the first call in
        // a test.
        RechargeCenter center = new RechargeCenter(mGame, null);
        // Stat "1" keeps the type out of maintenance. Its allowed amounts include the 10 being
        // paid.
        center.init(new JSONObject().put(String.valueOf(id), new JSONObject().put("stat", "1")
                .put("sms_number", "10690000" + id).put("sdk_allow_money", "10,20")
                .put("sdk_hand_money", "10,20").put("ico_name", "短信")
                .put("ico_url", "http://m.recharge.example/icon/79.png")));
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", "");
        params.put("je", "10");
        center.pay(mGame, params);
        showPage();
    }

    private void showPage() {
        mPage = Robolectric.buildActivity(RechargeActivity.class, shadowOf(mGame).getNextStartedActivity())
                .setup().get();
    }

    private void setSim(String operator) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
        // Clearing the last SMS makes assertNull(lastSms()) refer to this run only.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // not the first display of the main page, whose SMS icon is then hidden
        PayRecord.addDisplayTimes();
        PayRecord.addDisplayTimes();
    }

    private void clickIcon(String name) {
        GridView grid = (GridView) view("payment_gridview");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((PayIco) grid.getAdapter().getItem(i)).name)) {
                // A hidden icon fails here instead of being clicked unseen.
                assertEquals(View.VISIBLE, grid.getChildAt(i).getVisibility());
                grid.performItemClick(grid.getChildAt(i), i, i);
                // Runs the fragment transaction posted by the click, so current() shows the new
                // page.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no icon " + name);
    }

    private Fragment current() {
        return mPage.getSupportFragmentManager().findFragmentById(FtnnRes.RId("frag_content"));
    }

    private View view(String id) {
        return current().getView().findViewById(FtnnRes.RId(id));
    }

    private String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(String id) {
        view(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }
}
