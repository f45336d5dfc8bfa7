// The stand-ins of a Robolectric test or run, as one JUnit rule: it starts the server stand-in
// (StubServer) and stops it after, and plays the other apps on the device through Robolectric:
// the game center with its UDID service (GameCenterStub), the payment helper app with its IAB
// service (IabServiceStub) and WeChat, installed by default. A test may change that with the
// switches, before or during the test.
package cn.m4399.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

public class StubRule extends ExternalResource {
    private static final String GAME_CENTER_PKG = "com.m4399.gamecenter";
    private static final String UDID_ACTION = "com.m4399.gamecenter.aidl.channel.service";
    private static final ComponentName UDID_SERVICE =
            new ComponentName(GAME_CENTER_PKG, "com.m4399.gamecenter.service.ChannelService");
    private static final ComponentName IAB_SERVICE =
            new ComponentName("cn.m4399.securepayment", "cn.m4399.iab.IabService");
    private static final String WEIXIN_PKG = "com.tencent.mm";

    private final StubServer mServer = new StubServer();
    private final GameCenterStub mGameCenter = new GameCenterStub();
    private final IabServiceStub mHelperApp = new IabServiceStub(mServer);

    private boolean mGameCenterInstalled = true;
    private boolean mHelperAppInstalled = true;
    private int mHelperAppVersion = mServer.iabAvailableVersion();
    private boolean mHelperAppRefusesBind;
    private boolean mWeChatInstalled = true;
    private boolean mStarted;

    /**
     * Runs the main looper (and its delayed messages) until the condition holds: the SDK's answers
     * come back on worker threads and are posted to the main thread.
     */
    public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the SDK");
            }
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    public StubServer server() {
        return mServer;
    }

    public GameCenterStub gameCenter() {
        return mGameCenter;
    }

    public IabServiceStub helperApp() {
        return mHelperApp;
    }

    public StubRule gameCenterInstalled(boolean installed) {
        mGameCenterInstalled = installed;
        return applyIfStarted();
    }

    public StubRule helperAppInstalled(boolean installed) {
        mHelperAppInstalled = installed;
        return applyIfStarted();
    }

    /** By default the helper app is the version the SDK config asks for (iab_available_version). */
    public StubRule helperAppVersion(int versionCode) {
        mHelperAppVersion = versionCode;
        return applyIfStarted();
    }

    /** The helper app is installed but refuses the bind, for the rest of the test. */
    public StubRule helperAppRefusesBind() {
        mHelperAppRefusesBind = true;
        return applyIfStarted();
    }

    public StubRule weChatInstalled(boolean installed) {
        mWeChatInstalled = installed;
        return applyIfStarted();
    }

    @Override
    protected void before() throws Throwable {
        mServer.start();
        mStarted = true;
        apply();
    }

    @Override
    protected void after() {
        mStarted = false;
        mServer.stop();
    }

    private StubRule applyIfStarted() {
        if (mStarted) {
            apply();
        }
        return this;
    }

    private void apply() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());

        // The game center: bound by action and package; when absent nothing answers the bind.
        pm.removePackage(GAME_CENTER_PKG);
        instrumentation.getUnbindableActions().remove(UDID_ACTION);
        if (mGameCenterInstalled) {
            pm.installPackage(packageInfo(GAME_CENTER_PKG, 1));
            pm.addServiceIfNotPresent(UDID_SERVICE);
            pm.addIntentFilterForService(UDID_SERVICE, new IntentFilter(UDID_ACTION));
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(UDID_ACTION).setPackage(GAME_CENTER_PKG), UDID_SERVICE, mGameCenter);
        } else {
            shadowApp.declareActionUnbindable(UDID_ACTION);
        }

        // The payment helper app: bound by its explicit service class after resolveService.
        pm.removePackage(IAB_SERVICE.getPackageName());
        if (mHelperAppInstalled) {
            pm.installPackage(packageInfo(IAB_SERVICE.getPackageName(), mHelperAppVersion));
            pm.addServiceIfNotPresent(IAB_SERVICE);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setComponent(IAB_SERVICE), IAB_SERVICE, mHelperApp);
            if (mHelperAppRefusesBind) {
                shadowApp.declareComponentUnbindable(IAB_SERVICE);
            }
        }

        pm.removePackage(WEIXIN_PKG);
        if (mWeChatInstalled) {
            pm.installPackage(packageInfo(WEIXIN_PKG, 1));
        }
    }

    private static PackageInfo packageInfo(String pkg, int versionCode) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = versionCode;
        pi.versionName = String.valueOf(versionCode);
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        return pi;
    }
}
