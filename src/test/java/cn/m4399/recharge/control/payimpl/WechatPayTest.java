package cn.m4399.recharge.control.payimpl;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.iab.aidl.Im4399InAppBillingCallback;
import cn.m4399.iab.iabutil.IabHelper;
import cn.m4399.iab.iabutil.IabResult;
import cn.m4399.iab.iabutil.IabUpgradeDialog;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.SingleOperateCenter;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.order.InnerOrder;
import cn.m4399.recharge.model.order.PayState;
import cn.m4399.recharge.provider.db.OrderDBTransactor;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.fragment.concrete.other.PayResultFragment;
import cn.m4399.recharge.utils.SdkSecurity;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.stubs.IabServiceStub;
import cn.m4399.stubs.StubRule;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static cn.m4399.recharge.utils.common.FtnnRes.RStringStr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WechatPayTest {
    /**
     * The helper app's billing service; bind intents for this component are routed to the stub
     * service.
     */
    private static final ComponentName IAB_SERVICE =
            new ComponentName("cn.m4399.securepayment", "cn.m4399.iab.IabService");

    @Rule
    public StubRule stubs = new StubRule();

    private Activity mGame;

    @Test
    public void paysByWechatThroughHelperApp() throws Exception {
        RechargeActivity rec = payOnWechatPage();
        PayResult unpaid = shownResult(rec);
        // The helper app answers unpaid by default, giving 6002 with the WeChat warm tip.
        assertEquals(6002, unpaid.getCode());
        assertEquals(RStringStr("m4399_rec_wx_pay_failed_warmtips"), unpaid.getWarmTips());
        // leaving the WeChat page releases the helper app's service
        assertTrue(shadowOf(rec.getApplication()).getBoundServiceConnections().isEmpty());

        stubs.helperApp().setPaid(true);
        PayResult paid = shownResult(payOnWechatPage());
        assertEquals(9000, paid.getCode());
        assertTrue(stubs.server().isPaid(paid.getEorder()));
    }

    @Test
    public void helperAppIsInstalledOrUpgradedFirst() throws Exception {
        initSdk();
        RechargeActivity rec = openWechatPage();
        View pay = rec.findViewById(FtnnRes.RId("goto_pay"));

        // Without WeChat only a toast is shown, no dialog.
        stubs.weChatInstalled(false);
        pay.performClick();
        assertEquals(RStringStr("m4399_rec_wx_install_tips"), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        stubs.weChatInstalled(true).helperAppVersion(2); // the config asks for 3
        pay.performClick();
        IabUpgradeDialog dialog = (IabUpgradeDialog) ShadowDialog.getLatestDialog();
        assertEquals(RStringStr("m4399_rec_iab_upgrade_now"), text(dialog, "btn_positive"));

        // 8: nothing to install yet, so "install" downloads it from the stand-in, then installs.
        stubs.helperAppInstalled(false);
        pay.performClick();
        final IabUpgradeDialog download = (IabUpgradeDialog) ShadowDialog.getLatestDialog();
        assertEquals(RStringStr("m4399_rec_iab_intall_now"), text(download, "btn_positive"));
        download.findViewById(FtnnRes.RId("btn_positive")).performClick();
        // The download runs first; the installer starts only when it ends.
        assertNull(shadowOf(rec).getNextStartedActivity());
        StubRule.waitFor(() -> !download.isShowing());
        assertEquals(100, ((ProgressBar) download.findViewById(FtnnRes.RId("pgb_upgrade_percentage"))).getProgress());
        assertEquals(String.format(RStringStr("m4399_rec_iab_download_percentage"), 100),
                text(download, "tv_upgrade_percentage"));
        File apk = new File(assertInstallerStarted(rec).getPath());
        // The served package is 262144 bytes, 256 × 1024.
        assertEquals(262144, apk.length());

        // 7: the downloaded file is installed at once.
        pay.performClick();
        Dialog install = ShadowDialog.getLatestDialog();
        install.findViewById(FtnnRes.RId("btn_positive")).performClick();
        assertEquals(Uri.fromFile(apk), assertInstallerStarted(rec));
        assertFalse(install.isShowing());
        // None of these steps places an order.
        assertNull(stubs.server().lastOrder());
    }

    @Test
    public void userCancelRemovesRecordedOrder() throws Exception {
        stubs.helperApp().setUserCancels(true);
        PayResult cancelled = shownResult(payOnWechatPage());
        assertEquals(6001, cancelled.getCode());
        // The cancelled order is no longer among those still processing.
        for (InnerOrder o : OrderDBTransactor.getInstance().queryOrderBy(PayState.PROCESSING)) {
            assertFalse(o.getPorder().equals(stubs.server().lastOrder()));
        }
    }

    @Test
    public void tamperedAnswerFailsSignatureCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resources are set up directly because the SDK is not initialised in this test.
        FtnnRes.init(app);
        // An unpaid answer turned into "paid" on its way back, its sign left as it was.
        IabServiceStub forger = new IabServiceStub(stubs.server()) {
            @Override
            public void registerIabCallback(final Im4399InAppBillingCallback cb) throws RemoteException {
                super.registerIabCallback(new Im4399InAppBillingCallback.Stub() {
                    @Override
                    public void onIabFinished(Bundle result) throws RemoteException {
                        // Only the response code is changed; the sign still matches the unpaid
                        // answer.
                        result.putInt(IabResult.RESPONSE_CODE, IabResult.ErrCode.ERR_OK);
                        cb.onIabFinished(result);
                    }
                });
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(IAB_SERVICE), IAB_SERVICE, forger);

        IabHelper helper = new IabHelper(app);
        final IabResult[] r = new IabResult[1];
        // Setup binds the service asynchronously, so its result is awaited.
        helper.setupIab(result -> r[0] = result);
        StubRule.waitFor(() -> r[0] != null);
        assertTrue(r[0].isSuccess());

        Bundle purchase = new Bundle();
        purchase.putString("channel", "85");
        purchase.putString("order", "100001");
        SdkSecurity.signPurchase(purchase);
        // Asserted without waiting, so the answer must arrive before launchPurchaseFlow returns;
        // r[0] still holds the setup result otherwise.
        helper.launchPurchaseFlow(null, purchase, result -> r[0] = result);
        assertEquals(IabResult.IAB_VALIDATE_ERROR, r[0].getCode());

        helper.dispose();
        // dispose unbinds the one connection setup made.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void iabSetupReportsMissingOrRefusedService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FtnnRes.init(app);
        final IabResult[] r = new IabResult[1];

        stubs.helperAppInstalled(false);
        new IabHelper(app).setupIab(result -> r[0] = result);
        assertEquals(RStringStr("m4399_rec_iab_no_remote_service"), r[0].getMessage());

        stubs.helperAppInstalled(true).helperAppRefusesBind();
        new IabHelper(app).setupIab(result -> r[0] = result);
        assertEquals(RStringStr("m4399_rec_iab_bind_service_error"), r[0].getMessage());
    }

    private void initSdk() throws Exception {
        mGame = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenterConfig config = new OperateCenterConfig.Builder().setGameKey("115").build();
        final boolean[] inited = new boolean[1];
        SingleOperateCenter.getInstance().init(mGame, config, null, sdkConfig -> inited[0] = true);
        StubRule.waitFor(() -> inited[0]);
    }

    /** Recharges 10 yuan and opens the WeChat page of the recharge activity that starts. */
    private RechargeActivity openWechatPage() throws Exception {
        SingleOperateCenter.getInstance().recharge(mGame, "10", "gold");
        Intent intent = shadowOf(mGame).getNextStartedActivity();
        RechargeActivity rec = Robolectric.buildActivity(RechargeActivity.class, intent).setup().get();
        // A later recharge in the same test opens straight on WeChat, the pay type used last.
        if (rec.getFragId() != 85) { // the first recharge opens on the main page
            GridView grid = (GridView) rec.findViewById(FtnnRes.RId("payment_gridview"));
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (RStringStr("m4399_rec_type_wx").equals(text(grid.getChildAt(i), "item_text"))) {
                    grid.performItemClick(grid.getChildAt(i), i, i);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 85 is the frag id of the WeChat page.
        assertEquals(85, rec.getFragId());
        return rec;
    }

    private RechargeActivity payOnWechatPage() throws Exception {
        // The SDK is initialised once per test, so later payments reuse the same game activity.
        if (mGame == null) {
            initSdk();
        }
        final RechargeActivity rec = openWechatPage();
        rec.findViewById(FtnnRes.RId("goto_pay")).performClick();
        StubRule.waitFor(() -> shownResult(rec) != null);
        return rec;
    }

    private static PayResult shownResult(RechargeActivity rec) {
        Fragment f = rec.getSupportFragmentManager().findFragmentById(FtnnRes.RId("frag_content"));
        return f instanceof PayResultFragment ? (PayResult) f.getArguments().getParcelable("pay_result") : null;
    }

    private static Uri assertInstallerStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // A view intent with the package-archive type starts the installer on the file.
        assertEquals("application/vnd.android.package-archive", intent.getType());
        return intent.getData();
    }

    private static String text(Object parent, String id) {
        View v = parent instanceof Dialog ? ((Dialog) parent).findViewById(FtnnRes.RId(id))
                : ((View) parent).findViewById(FtnnRes.RId(id));
        return ((TextView) v).getText().toString();
    }
}
