package cn.m4399.recharge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.SingleOperateCenter;
import cn.m4399.recharge.model.PayIco;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.widget.FtnnIDCodeDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.stubs.StubRule;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The stand-in finds an order of 77 unusual until a captcha is passed. */
@RunWith(RobolectricTestRunner.class)
public class CaptchaTest {
    @Rule
    public StubRule stubs = new StubRule();

    private RechargeActivity mPage;
    private FtnnIDCodeDialog mDialog;

    @Before
    public void orderUnusualAmount() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // An array, so the lambda can store the config.
        final JSONObject[] config = new JSONObject[1];
        SingleOperateCenter center = SingleOperateCenter.getInstance();
        center.init(game, new OperateCenterConfig.Builder().setGameKey("115").build(), null,
                sdkConfig -> config[0] = sdkConfig);
        StubRule.waitFor(() -> config[0] != null);
        // The amount "77" is the one the server finds unusual, so the order needs a captcha.
        center.recharge(game, "77", "金币");
        // The started intent is built into RechargeActivity by hand, because Robolectric does not
        // launch it.
        mPage = Robolectric.buildActivity(RechargeActivity.class, shadowOf(game).getNextStartedActivity())
                .setup().get();

        GridView grid = (GridView) page().findViewById(FtnnRes.RId("payment_gridview"));
        // The pay type is picked by its label; the adapter items are PayIco.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("财付通".equals(((PayIco) grid.getAdapter().getItem(i)).name)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        // The main looper is run so the selection reaches the page before goto_pay is clicked.
        idle();
        page().findViewById(FtnnRes.RId("goto_pay")).performClick();
        // the dialog is up with the stand-in's image
        StubRule.waitFor(() -> (mDialog = idDialog()) != null
                && ((ImageView) dialogView("id_code")).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void rightCodePlacesTheOrder() throws Exception {
        type(stubs.server().captchaCode());
        // The right code closes the dialog and places the order, and the web pay page follows.
        StubRule.waitFor(() -> !mDialog.isShowing() && stubs.server().lastOrder() != null);
        StubRule.waitFor(() -> mPage.getSupportFragmentManager().findFragmentByTag("FtnnPayWebDialog") != null);
    }

    @Test
    public void wrongCodeShowsTheMessageLine() throws Exception {
        // The leading "x" makes the code wrong, whatever the server's code is.
        type("x" + stubs.server().captchaCode());
        TextView message = (TextView) dialogView("id_message");
        StubRule.waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertFalse(message.getText().toString().isEmpty());
        assertTrue(mDialog.isShowing());
        // A wrong code places no order.
        assertNull(stubs.server().lastOrder());
    }

    private void type(String code) {
        ((EditText) dialogView("id_edittext")).setText(code);
        dialogView("id_ok").performClick();
    }

    private static FtnnIDCodeDialog idDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only a dialog still showing counts; the shown-dialogs list keeps dismissed ones too.
            if (d instanceof FtnnIDCodeDialog && d.isShowing()) {
                return (FtnnIDCodeDialog) d;
            }
        }
        return null;
    }

    private View dialogView(String id) {
        return mDialog.findViewById(FtnnRes.RId(id));
    }

    private View page() {
        // The page content lives in the fragment inside frag_content, not in the activity's own
        // views.
        Fragment f = mPage.getSupportFragmentManager().findFragmentById(FtnnRes.RId("frag_content"));
        return f.getView();
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
