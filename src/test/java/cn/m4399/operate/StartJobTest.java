package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.provider.PayTypeVector;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.stubs.StubRule;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start of the SDK: SingleOperateCenter.init, the udid from the game center and the sdk config. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
    @Rule
    public StubRule stubs = new StubRule();

    private Activity activity;
    private JSONObject config;
    /**
     * Counts onInitFinished calls within one test, so a late udid can be shown not to load the
     * config a second time.
     */
    private int inits;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FtnnLog.setLogEnabled(true);
    }

    private void init(String gameKey) {
        // Reset before each init so the next waitFor sees this init's result, not the previous
        // one.
        config = null;
        OperateCenterConfig c = new OperateCenterConfig.Builder().setGameKey(gameKey)
                .setGameName("示例游戏").build();
        // No recharge listener is needed, because these tests never recharge.
        SingleOperateCenter.getInstance().init(activity, c, null,
                new SingleOperateCenter.OnInitFinishedListener() {
                    @Override
                    public void onInitFinished(JSONObject sdkConfig) {
                        config = sdkConfig;
                        inits++;
                    }
                });
    }

    private static String udid() {
        return SDKEnvironment.getInstance().getDeviceInfo().getUdid();
    }

    /**
     * Reads the udid from the SDK's shared preferences file itself, not from the in-memory device
     * info.
     */
    private static String storedUdid() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("m4399_sdk_properties", Context.MODE_PRIVATE)
                .getString("udid", null);
    }

    @Test
    public void initLoadsConfigAndSetsUpRecharge() throws Exception {
        init("115");
        StubRule.waitFor(() -> config != null);

        assertEquals("示例游戏", config.getString("name"));
        // The union, currency and rate all come from the config served for game key 115.
        assertEquals("stubunion115", RechargeSettings.getSettings().getGameUnion());
        assertEquals("金币", RechargeSettings.getSettings().getGameCurrency().getName());
        assertEquals(10, RechargeSettings.getSettings().getGameCurrency().getRate());
        assertNotNull(PayTypeVector.getPayType(710));
        assertNotNull(PayTypeVector.getPayType(86));
    }

    @Test
    public void gameCenterUdidIsStoredAndSecondInitSkipsTheBind() throws Exception {
        init("115");
        StubRule.waitFor(() -> config != null);
        String given = stubs.gameCenter().lastUdid();
        assertNotNull(given);
        assertEquals(given, udid());
        assertEquals(given, storedUdid());

        init("115");
        StubRule.waitFor(() -> config != null);
        // lastUdid is unchanged, so the game center handed out no new udid on the second init.
        assertEquals(given, stubs.gameCenter().lastUdid());
        assertEquals(given, udid());
    }

    @Test
    public void absentGameCenterGivesEmptyUdidAndConfigStillLoads() throws Exception {
        // Without the game center, the udid is the empty string both in memory and in storage, not
        // null.
        stubs.gameCenterInstalled(false);
        init("115");
        StubRule.waitFor(() -> config != null);

        assertNull(stubs.gameCenter().lastUdid());
        assertEquals("", udid());
        assertEquals("", storedUdid());
    }

    @Test
    public void udidStarting1000KeepsWhatIsStored() throws Exception {
        // Nothing is stored yet, so nothing is there afterwards either.
        stubs.gameCenter().setUdidPrefix("1000");
        init("115");
        StubRule.waitFor(() -> config != null);

        assertTrue(stubs.gameCenter().lastUdid().startsWith("1000"));
        // A udid starting with "1000" is not taken. With nothing stored beforehand, both values
        // stay null.
        assertNull(udid());
        assertNull(storedUdid());
    }

    @Test
    public void udidAfterTheTimeoutIsIgnored() throws Exception {
        stubs.gameCenter().setDelay(2000); // the fallback runs at 1500 ms
        init("115");
        // Waits for both the config and the late udid, then waits another second so that any
        // second load would show.
        StubRule.waitFor(() -> config != null && stubs.gameCenter().lastUdid() != null);
        long end = System.currentTimeMillis() + 1000; // room for a second config load
        StubRule.waitFor(() -> System.currentTimeMillis() > end);

        // The late udid is dropped, the fallback's empty udid stays, and the init listener fired
        // exactly once.
        assertEquals("", udid());
        assertEquals(1, inits);
    }

    @Test
    public void multiChannelFlagReadsChannelFromPackage() throws Exception {
        ApplicationInfo ai = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
        // The channel is read from the directory entry inside the file at sourceDir. The name part
        // after the underscore becomes the channel.
        File apk = new File(activity.getFilesDir(), "channel.apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("assets/m4399_abc/"));
        zip.close();
        ai.sourceDir = apk.getPath();
        ai.metaData = new Bundle();
        // This meta-data flag turns on reading the channel from the package.
        ai.metaData.putBoolean("FTNN_FLAG_ENABLE_CHANNEL", true);
        init("115");

        // No wait is needed: the channel is set during init itself.
        assertEquals("abc", SDKEnvironment.getInstance().getGameInfo().getChannel());
    }

    @Test
    public void configErrorIsLoggedAndNotReported() throws Exception {
        // The config server answers an unknown game key with an error code.
        init("999");
        // On a config error the init listener is never called, so the test can only wait on the
        // log line.
        StubRule.waitFor(() -> hasLog("Failed to pre-init sdk config"));

        assertNull(config);
        assertFalse(hasLog("Sdk config loaded"));
    }

    private static boolean hasLog(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Logged messages may be null, so they are checked before contains.
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
