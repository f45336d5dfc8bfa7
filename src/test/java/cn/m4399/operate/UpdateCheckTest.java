package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.control.update.CheckController;
import cn.m4399.operate.model.ApkCheckResult;
import cn.m4399.operate.model.GameInfo;
import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.operate.ui.widget.DialogCommon;
import cn.m4399.operate.ui.widget.DialogErrorMsg;
import cn.m4399.operate.ui.widget.DialogLoading;
import cn.m4399.operate.ui.widget.DialogUpdate;
import cn.m4399.operate.utils.MD5;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.stubs.StubRule;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Update check: SingleOperateCenter.checkUpdate with the update stand-in, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule
    public StubRule stubs = new StubRule();

    private Activity activity;
    /**
     * Set by the check listener; null until a check has finished.
     */
    private UpgradeInfo info;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FtnnLog.setLogEnabled(true);
    }

    /** Installs the game as versionCode with an APK file, then runs the facade's init. */
    private void init(int versionCode) throws Exception {
        PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        File apk = new File(activity.getFilesDir(), "installed.apk");
        // The installed APK file must exist for the check. Deleting it gives the storage error in
        // storageAndNetworkErrorsReachGameAndErrorDialog.
        write(apk, "installed build " + versionCode);
        pi.versionCode = versionCode;
        pi.applicationInfo.sourceDir = apk.getPath();
        // Reinstalling the package replaces its record, so each init sets the version code seen by
        // the check.
        shadowOf(activity.getPackageManager()).installPackage(pi);
        OperateCenterConfig c = new OperateCenterConfig.Builder().setGameKey("115")
                .setGameName("示例游戏").build();
        SingleOperateCenter.getInstance().init(activity, c, null);
    }

    private void check() throws Exception {
        // Reset so that waitFor sees this check's result.
        info = null;
        SingleOperateCenter.getInstance().checkUpdate(activity,
                new SingleOperateCenter.OnCheckUpgradeListener() {
                    @Override
                    public void onCheckFinished(UpgradeInfo i) {
                        info = i;
                    }
                });
        StubRule.waitFor(() -> info != null);
    }

    private static void write(File f, String s) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(s.getBytes("UTF-8"));
        out.close();
    }

    private static View view(Dialog d, String id) {
        // Ids are resolved by name through FtnnRes, so FtnnRes must be initialised first, either
        // by init or by FtnnRes.init.
        return d.findViewById(FtnnRes.RId(id));
    }

    private static String text(Dialog d, String id) {
        return ((TextView) view(d, id)).getText().toString();
    }

    @Test
    public void updateNowDownloadsAndStartsInstaller() throws Exception {
        // Version code 1 is offered 1.1.0; version code 2 in noUpdateRemovesLeftovers is already
        // current.
        init(1);
        check();
        assertEquals(ApkCheckResult.APK_CHECK_NEED_UPDATE, info.getCode());
        assertEquals("1.1.0", info.getVersion());
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals("发现新版本1.1.0", text(update, "tv_dialog_title"));
        assertEquals("1.5M", text(update, "dialog_content_size"));

        // The right button starts the download, and the loading dialog replaces the update dialog.
        view(update, "btn_dialog_right").performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof DialogLoading && loading.isShowing());
        // The download runs off the main thread, so the test waits for the installer to start.
        StubRule.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        File apk = new File(installer.getData().getPath());
        // 1572864 bytes is 1.5 × 1024 × 1024, which matches the "1.5M" shown in the dialog.
        assertEquals(1572864, apk.length());
        assertEquals(MD5.calculateFileMd5(apk) + ".apk", apk.getName()); // named by the served md5
        assertFalse(loading.isShowing());

        // A later check finds the download and offers to install it.
        check();
        // The file named after the md5 is found, so this time the right button installs without
        // downloading.
        assertTrue(info.haveLocalSrc());
        update = ShadowDialog.getLatestDialog();
        assertEquals("立即安装", text(update, "btn_dialog_right"));
        view(update, "btn_dialog_right").performClick();
        assertEquals(apk.getPath(), shadowOf(activity).getNextStartedActivity().getData().getPath());
    }

    @Test
    public void noUpdateRemovesLeftovers() throws Exception {
        init(2);
        File dir = activity.getCacheDir(); // the download directory without external storage
        // On no update, files ending in .apk or .patch and the file "meta" are removed. Other
        // files are kept.
        String[] names = {"a.apk", "b.patch", "meta", "keep.txt"};
        for (String n : names) {
            write(new File(dir, n), n);
        }
        check();
        assertEquals(ApkCheckResult.APK_CHECK_NO_UPDATE, info.getCode());
        assertEquals("已是最新版本", info.getMsg());
        assertFalse(new File(dir, "a.apk").exists() || new File(dir, "b.patch").exists()
                || new File(dir, "meta").exists());
        assertTrue(new File(dir, "keep.txt").exists());
        // No update shows no dialog; the result reaches only the listener.
        assertTrue(ShadowDialog.getLatestDialog() == null);
    }

    @Test
    public void storageAndNetworkErrorsReachGameAndErrorDialog() throws Exception {
        init(1);
        new File(activity.getFilesDir(), "installed.apk").delete();
        check();
        assertEquals(ApkCheckResult.APK_CHECK_STORAGE_ERROR, info.getCode());
        assertEquals("错误码：3\n错误信息：存储空间不可用，无法下载更新",
                text(ShadowDialog.getLatestDialog(), "tv_dialog_msg"));

        // Init runs again because the file was deleted above. Once the server stops, the check
        // fails with code 17 and the error dialog shows.
        init(1);
        stubs.server().stop();
        check();
        assertEquals(ApkCheckResult.APK_CHECK_UNKNOWN_ERROR, info.getCode());
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error instanceof DialogErrorMsg && error.isShowing());
        assertEquals("错误码：17\n错误信息：网络连接失败，无法检查更新", text(error, "tv_dialog_msg"));
    }

    @Test
    public void serverCodesMapToCheckCodes() throws Exception {
        FtnnRes.init(activity);
        String dir = activity.getCacheDir().getPath();
        // Code 86 maps to APK_CHECK_ERROR, and its message joins the top message and
        // result.message with ", ".
        ApkCheckResult r = new ApkCheckResult(dir, new JSONObject(
                "{code:'86',message:'检查失败',result:{message:'缺少md5'}}"));
        assertEquals(ApkCheckResult.APK_CHECK_ERROR, r.getCode());
        assertEquals("检查失败, 缺少md5", r.getMsg());
        r = new ApkCheckResult(dir, new JSONObject("{code:'87',message:'参数错误'}"));
        assertEquals(ApkCheckResult.APK_CHECK_PARAM_ERROR, r.getCode());
        assertEquals("参数错误", r.toUpgradeInfo().getMsg());
        // Any code not mapped gives APK_CHECK_UNKNOWN_ERROR with a fixed message, ignoring the
        // served one.
        r = new ApkCheckResult(dir, new JSONObject("{code:'99',message:'x'}"));
        assertEquals(ApkCheckResult.APK_CHECK_UNKNOWN_ERROR, r.getCode());
        assertEquals("检查更新失败", r.getMsg());
    }

    @Test
    public void localFileAndPatchDecisions() throws Exception {
        FtnnRes.init(activity);
        File dir = activity.getCacheDir();
        File apk = new File(dir, "x.apk");
        write(apk, "new build");
        String md5 = MD5.calculateFileMd5(apk);
        // A local APK counts only when it is named md5.apk and its content still has that md5.
        // Overwriting it below breaks the match.
        assertTrue(apk.renameTo(new File(dir, md5 + ".apk")));
        assertTrue(new GameUpgradeInfo(dir.getPath(), new JSONObject().put("md5", md5)).haveLocalApk());
        write(new File(dir, md5 + ".apk"), "broken download");
        assertFalse(new GameUpgradeInfo(dir.getPath(), new JSONObject().put("md5", md5)).haveLocalApk());

        // isPatch alone is not enough: an empty patchUrl leaves the full APK as the download.
        JSONObject result = new JSONObject("{isPatch:true,patchSize:'0.3',gameSize:'1.5',patchUrl:''}");
        assertFalse(new GameUpgradeInfo(dir.getPath(), result).isPatchPrimary()); // no patch to fetch
        result.put("patchUrl", "https://update.example/download/game-2.patch");
        ApkCheckResult r = new ApkCheckResult(dir.getPath(),
                new JSONObject().put("code", "100").put("result", result));
        UpgradeInfo u = r.toUpgradeInfo();
        // With a patch URL, the upgrade type is 1 and the size is the patch size; the game size is
        // kept apart.
        assertEquals(1, u.getUpgradeType());
        assertEquals("0.3", u.getSize());
        assertEquals("1.5", u.getGameSize());

        DialogUpdate d = new DialogUpdate(activity);
        d.setUpgradeInfo(r.getUpgradeInfo());
        assertEquals("0.3M", text(d, "dialog_content_size"));
        Spanned original = (Spanned) ((TextView) view(d, "dialog_content_size_original")).getText();
        assertEquals("(1.5M)", original.toString());
        // "(1.5M)" has 6 chars, and one strikethrough span covers all of them.
        assertEquals(1, original.getSpans(0, 6, StrikethroughSpan.class).length);
    }

    @Test
    public void loadingDialogShowsProgressSizeAndSpeed() throws Exception {
        FtnnRes.init(activity);
        DialogLoading d = new DialogLoading(activity);
        // isPatch with a patchUrl makes progress count against patchSize 1.5M, not gameSize 9.
        d.buildDialogInfo(new GameUpgradeInfo("", new JSONObject(
                "{isPatch:true,patchUrl:'u',patchSize:'1.5',gameSize:'9'}")));
        d.onProgressStart();
        // 786432 bytes is 0.75 × 1048576, which is 50 % of the 1.5M patch.
        d.onProgressChanged(786432); // bytes before the first tick do not count as speed
        StubRule.waitFor(() -> text(d, "tv_download_size").equals("0.75M/1.5M"));
        assertEquals("0 KB/s", text(d, "tv_download_status"));
        assertEquals(50, ((ProgressBar) view(d, "dialog_progress_bar")).getProgress());

        // 307200 bytes is 300 KB added between ticks. The total 1093632 bytes shows as 1.04M, and
        // 1093632 / 1572864 = 0.695 gives 69.
        d.onProgressChanged(786432 + 307200);
        StubRule.waitFor(() -> text(d, "tv_download_size").equals("1.04M/1.5M"));
        assertEquals("300 KB/s", text(d, "tv_download_status"));
        assertEquals(69, ((ProgressBar) view(d, "dialog_progress_bar")).getProgress());
        d.onProgressFinished();
    }

    @Test
    public void forcedUpdateHidesNextTime() throws Exception {
        FtnnRes.init(activity);
        DialogUpdate normal = new DialogUpdate(activity);
        normal.setUpgradeInfo(new GameUpgradeInfo("", new JSONObject("{gameSize:'1'}")));
        normal.showNormalDialog();
        assertEquals(View.VISIBLE, view(normal, "btn_dialog_left").getVisibility());
        // A normal update dialog closes on back.
        normal.onBackPressed();
        assertFalse(normal.isShowing());

        DialogUpdate forced = new DialogUpdate(activity);
        forced.setUpgradeInfo(new GameUpgradeInfo("", new JSONObject("{gameSize:'1',isCompel:true}")));
        forced.showForceDialog();
        // A forced update hides the left button, so the dialog cannot be skipped.
        assertEquals(View.GONE, view(forced, "btn_dialog_left").getVisibility());
        forced.onBackPressed(); // one press only: two within 2 s end the process
        assertTrue(forced.isShowing());
        assertEquals("当前版本需要更新后才能继续游戏", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonWithoutListenerDoesNothing() {
        FtnnRes.init(activity);
        DialogCommon d = new DialogCommon(activity);
        DialogCommon.DialogInfo info = new DialogCommon.DialogInfo();
        info.btnRes = new String[] {"取消", "确定"};
        // There is no positive listener; the negative one dismisses the dialog.
        d.buildDialog(info, null, d::dismiss);
        d.show();
        view(d, "btn_dialog_right").performClick(); // no positive listener
        assertTrue(d.isShowing());
    }

    @Test
    public void autoUpdateFollowsGameInfo() {
        GameInfo game = SDKEnvironment.getInstance().getGameInfo();
        game.enableAutoupdate(true);
        // CheckController reads the flag from GameInfo on every call, so a change takes effect at
        // once.
        assertTrue(CheckController.isAutoUpdateEnabled());
        game.enableAutoupdate(false);
        assertFalse(CheckController.isAutoUpdateEnabled());
    }
}
