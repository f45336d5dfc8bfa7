package cn.m4399.recharge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.common.BaseDialog;
import cn.m4399.common.ProgressDialog;
import cn.m4399.recharge.model.callbacks.OnPayFinishedListener;
import cn.m4399.recharge.model.order.PayState;
import cn.m4399.recharge.provider.db.OrderDBTransactor;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.fragment.concrete.confirm.WyCfmFragment;
import cn.m4399.recharge.ui.fragment.concrete.other.MainFragment;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.stubs.StubRule;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Paying on a web page: web-pay channel (69), net bank (710), cards (70/71, 72-74). */
@RunWith(RobolectricTestRunner.class)
public class WebPayTest {
    /**
     * stubs.server() is the order server these tests read, mark paid and query for the last order
     * id.
     */
    @Rule public StubRule stubs = new StubRule();

    /**
     * Stays -1 until onPayFinished reports, so waits on code != -1 end when a result arrives.
     */
    private int code;
    private RechargeOrder order;
    /** The pay config given to RechargeCenter.init; null loads it from the server. */
    private JSONObject config;

    /** A game (online, or console) pays 50 through RechargeCenter; returns the recharge page. */
    private RechargeActivity open(boolean console, String uid, String mark, String device) throws Exception {
        // Reset on every open because several tests place more than one order.
        code = -1;
        FragmentActivity game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The currency rate of 10 makes the 50 paid show as 500金币 in the subject.
        new RechargeSettings.Builder().setGameUnion("stubunion115").setGameKey("115")
                .setGameName("示例游戏").setGameCurrency("金币", 10).setIsConsoleGame(console).create();
        HashMap<String, String> p = new HashMap<String, String>();
        p.put("uid", uid);
        p.put("je", "50");
        p.put("device_info", device);
        // Only online games send token, name, server and mark; a console game sends uid, je and
        // device_info alone.
        if (!console) {
            p.put("token", "tk");
            p.put("uname", "玩家");
            p.put("server", "s1");
            p.put("mark", mark);
        }
        RechargeCenter center = new RechargeCenter(game);
        center.init(config);
        center.pay(game, p, new OnPayFinishedListener() {
            public void onPayFinished(boolean ok, int c, String msg, RechargeOrder o) {
                code = c;
                order = o;
            }

            public boolean notifyDeliverGoods(boolean ok, RechargeOrder o) {
                return false;
            }
        });
        // The recharge activity starts asynchronously; peek waits without taking the intent, and
        // getNextStartedActivity then consumes it so the next order reads its own.
        StubRule.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(RechargeActivity.class, shadowOf(game).getNextStartedActivity())
                .setup().get();
    }

    /** Opens a channel from the main page's icons (0 web pay, 1 card 70, 3 cards, 6 net bank). */
    private static RechargeActivity choose(RechargeActivity act, int icon) {
        if (!(page(act) instanceof MainFragment)) {
            act.onBackPressed(); // opened on the channel paid last
        }
        ((GridView) view(act, "payment_gridview")).performItemClick(null, icon, icon);
        return act;
    }

    private RechargeActivity open(String mark, int icon) throws Exception {
        return choose(open(false, "12345", mark, "{}"), icon);
    }

    /**
     * Icon 0 is the web-pay channel; goto_pay places the order and opens its pay page.
     */
    private RechargeActivity webPay(boolean console, String uid, String mark, String device) throws Exception {
        RechargeActivity act = choose(open(console, uid, mark, device), 0);
        view(act, "goto_pay").performClick();
        return act;
    }

    private static Object page(FragmentActivity act) {
        // Clicks commit fragment switches later, so pending transactions are run before the page
        // is looked up.
        act.getSupportFragmentManager().executePendingTransactions();
        return act.getSupportFragmentManager().findFragmentById(FtnnRes.RId("frag_content"));
    }

    private static View view(FragmentActivity act, String id) {
        // Called only to run pending transactions, so the view is found on the current page.
        page(act);
        return act.findViewById(FtnnRes.RId("frag_content")).findViewById(FtnnRes.RId(id));
    }

    private static String text(FragmentActivity act, String id) {
        return ((TextView) view(act, id)).getText().toString();
    }

    private static DialogFragment payPage(FragmentActivity act) throws Exception {
        // The pay dialog is added only after the order is answered, so it is awaited.
        StubRule.waitFor(() -> webPage(act) != null);
        return webPage(act);
    }

    private static DialogFragment webPage(FragmentActivity act) {
        return (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("FtnnPayWebDialog");
    }

    private static WebView web(DialogFragment dialog) {
        return (WebView) dialog.getView().findViewById(FtnnRes.RId("pay_webview"));
    }

    /** Plays the pay page: it loads, the user pays or not, and its link leads to the result url. */
    private void playPayPage(DialogFragment dialog, boolean paid) throws Exception {
        WebView wv = web(dialog);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // The shadow WebView only records the url it was asked to load, so the client's callbacks
        // are driven by hand.
        String url = shadowOf(wv).getLastLoadedUrl();
        client.onPageStarted(wv, url, null);
        client.onPageFinished(wv, url);
        // Marked paid before the result link is followed, so the result query finds the order
        // paid; unpaid gives 6002.
        if (paid) {
            assertTrue(stubs.server().markPaid(stubs.server().lastOrder()));
        }
        // The "\A" delimiter makes next() return the whole page body.
        String html = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        // The first href on the page is taken as the link to the result url.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        assertTrue(html, link.find());
        // Starting the result url is enough for the client to report; no finish is sent.
        client.onPageStarted(wv, link.group(1), null);
        StubRule.waitFor(() -> code != -1);
    }

    private static void pressBack(DialogFragment dialog) {
        // A back press is sent as both key down and key up.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            dialog.getDialog().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
    }

    @Test
    public void webPayChannelPaysOnItsPageAndShowsTheResult() throws Exception {
        RechargeActivity act = open("wp-1", 0);
        assertEquals("50", text(act, "sum"));
        // 50 paid × 10 coins per unit = 500金币.
        assertTrue(text(act, "subject").contains("500金币"));
        assertTrue(text(act, "role_info").contains("玩家"));
        assertEquals(FtnnRes.RStringStr("m4399_rec_ins_web"), text(act, "sdk_instruction"));

        view(act, "goto_pay").performClick();
        DialogFragment dialog = payPage(act);
        // The order is recorded as PROCESSING before the page is played, then becomes SUCCESS once
        // paid.
        assertEquals(1, OrderDBTransactor.getInstance().queryOrderBy(PayState.PROCESSING).length);
        playPayPage(dialog, true);

        assertEquals(9000, code);
        assertEquals("69", order.getPayChannel());
        assertEquals(1, OrderDBTransactor.getInstance().queryOrderBy(PayState.SUCCESS).length);
        assertTrue(text(act, "pay_result").endsWith(FtnnRes.RStringStr("m4399_rec_result_9000")));
        assertEquals(stubs.server().lastOrder(), order.getOrderId());
        assertEquals(order.getOrderId(), text(act, "pay_eorder"));
        // On success no warm tip is shown.
        assertEquals(View.GONE, view(act, "warm_tip").getVisibility());
        assertTrue(text(act, "pay_identity").contains("玩家"));
        view(act, "sdk_help_link").performClick();
        // The help dialog is added by a transaction, which must run before it is found by tag.
        act.getSupportFragmentManager().executePendingTransactions();
        DialogFragment help = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("HelpWebDialog");
        // a redirect starts a second page before the first finishes: no progress dialog stays
        WebView hv = web(help);
        WebViewClient hc = shadowOf(hv).getWebViewClient();
        hc.onPageStarted(hv, "http://my.example/a", null);
        hc.onPageStarted(hv, "http://my.example/b", null);
        // The first page finishes while the second is still loading.
        hc.onPageFinished(hv, "http://my.example/a");
        hc.onPageFinished(hv, "http://my.example/b");
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        }
    }

    @Test
    public void netBankPaysWithTheBankPickedFromTheConfigList() throws Exception {
        RechargeActivity act = open("wy-1", 6);
        // Net bank has a bank page before the pay page, so its button reads "next step".
        assertEquals(FtnnRes.RStringStr("m4399_rec_next_step"), text(act, "goto_pay"));
        view(act, "goto_pay").performClick();

        // "710".bank = "ICBC,工商银行|CCB,建设银行|ABC,农业银行|BOC,中国银行|CMB,招商银行"
        GridView banks = (GridView) view(act, "rmd_gridview");
        // A GridView creates child views only after measure and layout; 1000 by 1000 fits all five
        // banks.
        banks.measure(0, 0);
        banks.layout(0, 0, 1000, 1000);
        assertEquals(5, banks.getChildCount());
        // Child 4 is the fifth entry of the configured list.
        TextView cmb = (TextView) banks.getChildAt(4).findViewById(FtnnRes.RId("rmd_item"));
        assertEquals("招商银行", cmb.getText().toString());
        cmb.performClick();
        assertFalse(banks.getChildAt(0).findViewById(FtnnRes.RId("rmd_item")).isSelected());
        // a rebind of the first bank keeps the pick
        banks.getAdapter().getView(0, banks.getChildAt(0), banks);
        assertFalse(banks.getChildAt(0).findViewById(FtnnRes.RId("rmd_item")).isSelected());
        // shown one row only, the picked bank is off screen when another is tapped
        banks.layout(0, 0, 1000, 45);
        // With one row laid out, only the visible children exist, and the picked bank at position
        // 4 is not among them.
        assertEquals(3, banks.getChildCount());
        // The pick must move even though the old picked view cannot be reached to clear.
        banks.getChildAt(1).findViewById(FtnnRes.RId("rmd_item")).performClick();
        assertTrue(banks.getChildAt(1).findViewById(FtnnRes.RId("rmd_item")).isSelected());
        view(act, "goto_pay").performClick();
        // Left unpaid, the result is 6002.
        playPayPage(payPage(act), false);

        assertEquals(6002, code);
        assertEquals("710", order.getPayChannel());
        assertTrue(text(act, "pay_result").endsWith("订单尚未支付"));
    }

    @Test
    public void netBankPageOpensOnABankWithoutNameOrWithNoBanks() throws Exception {
        // The config is read from the stub file so it can be edited before RechargeCenter.init.
        config = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/config.json")), "UTF-8"))
                .getJSONObject("pay_config");
        // An entry without ",name" keeps its code as its name.
        config.getJSONObject("710").put("bank", "ICBC,工商银行|CMB");
        RechargeActivity act = open("wy-2", 6);
        view(act, "goto_pay").performClick();
        GridView banks = (GridView) view(act, "rmd_gridview");
        assertEquals("CMB", ((WyCfmFragment.Bank) banks.getAdapter().getItem(1)).name);

        // The same config object is edited again; open passes it to init for the next order.
        config.getJSONObject("710").remove("bank");
        act = open("wy-3", 6);
        view(act, "goto_pay").performClick();
        assertEquals(0, ((GridView) view(act, "rmd_gridview")).getAdapter().getCount());
    }

    @Test
    public void cardsPayOnAHiddenPageThatCannotBeLeft() throws Exception {
        RechargeActivity act = open("mc-1", 3);
        // Icon 3 offers three card types; the one paid with is reported as channel 72.
        assertEquals(3, ((GridView) view(act, "card_type_gridview")).getAdapter().getCount());
        // amounts shown one row only and scrolled down: the chosen 50 is off screen
        GridView sums = (GridView) view(act, "rmd_gridview");
        sums.measure(0, 0);
        sums.layout(0, 0, 1000, 45);
        sums.scrollListBy(200);
        // The last visible child is an amount other than the default 50.
        View last = sums.getChildAt(sums.getChildCount() - 1).findViewById(FtnnRes.RId("rmd_item"));
        last.performClick();
        assertTrue(last.isSelected());
        // The first goto_pay leads to the serial and password page; the second places the order.
        view(act, "goto_pay").performClick();
        ((EditText) view(act, "serial")).setText("1234567890");
        ((EditText) view(act, "passwd")).setText("987654");
        view(act, "goto_pay").performClick();

        DialogFragment dialog = payPage(act);
        assertFalse(dialog.isCancelable());
        // Unlike the web-pay page, back raises no leave-confirm dialog here.
        pressBack(dialog);
        assertFalse(ShadowDialog.getLatestDialog() instanceof BaseDialog);
        WebView wv = web(dialog);
        playPayPage(dialog, true);
        // The card pay page stays invisible throughout.
        assertEquals(View.INVISIBLE, wv.getVisibility());
        assertEquals(9000, code);
        assertEquals("72", order.getPayChannel());
    }

    @Test
    public void cardOrderWithoutSerialOrPasswordIsToldAndNotSent() throws Exception {
        RechargeActivity act = open("sc-1", 1);
        view(act, "goto_pay").performClick();
        assertEquals(FtnnRes.RStringStr("m4399_rec_input_serial_empty"), ShadowToast.getTextOfLatestToast());
        ((EditText) view(act, "serial")).setText("1234567890");
        view(act, "goto_pay").performClick();
        assertEquals(FtnnRes.RStringStr("m4399_rec_input_password_empty"), ShadowToast.getTextOfLatestToast());
        // Gives any order request time to reach the server, so a null last order shows none was
        // sent.
        Thread.sleep(300);
        assertNull(stubs.server().lastOrder());

        ((EditText) view(act, "passwd")).setText("987654");
        view(act, "goto_pay").performClick();
        assertFalse(payPage(act).isCancelable());
        assertNotNull(stubs.server().lastOrder());
    }

    @Test
    public void payPageReportsProcessingLoadErrorAndCancel() throws Exception {
        WebView wv = web(payPage(webPay(false, "12345", "r-1", "{}")));
        // Starting the pay_info_display url of the order reports 4000.
        shadowOf(wv).getWebViewClient().onPageStarted(wv,
                "http://m.recharge.example/pay/pay_info_display.php?order=" + stubs.server().lastOrder(), null);
        StubRule.waitFor(() -> code != -1);
        assertEquals(4000, code);

        RechargeActivity act = webPay(false, "12345", "r-2", "{}");
        wv = web(payPage(act));
        // A load error reports 7001, and the result page ends with the error description.
        shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "net::ERR_NAME_NOT_RESOLVED", "");
        StubRule.waitFor(() -> code != -1);
        assertEquals(7001, code);
        assertTrue(text(act, "pay_result").endsWith("net::ERR_NAME_NOT_RESOLVED"));

        act = webPay(false, "12345", "r-3", "{}");
        // Back on the web-pay page asks first; confirming reports 6001 and removes the pay dialog.
        pressBack(payPage(act));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof BaseDialog);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubRule.waitFor(() -> code != -1);
        assertEquals(6001, code);
        assertNull(webPage(act));
    }

    @Test
    public void serverRefusalsAreToldOrReported() throws Exception {
        // error: told with the server's own message
        webPay(false, "", "e-1", "{}");
        // With no uid the server refuses and its own message is toasted.
        StubRule.waitFor(() -> ShadowToast.showedToast("用户未登录"));

        // mark_repeat: a second order of the same mark
        payPage(webPay(false, "12345", "dup", "{}"));
        webPay(false, "12345", "dup", "{}");
        StubRule.waitFor(() -> code != -1);
        assertEquals(5006, code);

        // console game: no uid in the answer, then a uid other than the one the device has
        webPay(true, "", null, "{}");
        // A console game with no uid or device id is refused with 5001.
        StubRule.waitFor(() -> ShadowToast.showedToast(FtnnRes.RStringStr("m4399_rec_result_5001")));
        assertFalse(ShadowToast.showedToast(FtnnRes.RStringStr("m4399_rec_no_identity"))); // told once
        // Uid 777 is placed with device dev-1 first; 888 on the same device is then refused with
        // 5002.
        payPage(webPay(true, "777", null, "{\"device_id\":\"dev-1\"}"));
        webPay(true, "888", null, "{\"device_id\":\"dev-1\"}");
        StubRule.waitFor(() -> ShadowToast.showedToast(FtnnRes.RStringStr("m4399_rec_result_5002")));
    }
}
