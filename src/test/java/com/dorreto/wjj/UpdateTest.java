/*
 * Drives MainActivity under Robolectric against AppServer, which each test starts and stops on the
 * port of ConstantUtil.URL_O2O_INT over a temporary folder holding a random new.apk. Helpers write
 * release-1.properties to choose what the server reports, then either start the activity and wait
 * for its start-up dialog or tap the check button and read the outcome. idleUntil runs the main
 * looper while polling, so replies that HttpUtils posts from worker threads are delivered. Tests
 * cover dialog content, version comparison, failure toasts, the right button, download progress
 * and the signature check before install.
 */
package com.dorreto.wjj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import appserver.AppServer;
import com.dorreto.wjj.bean.VersionBean;
import com.dorreto.wjj.utils.ConstantUtil;
import com.dorreto.wjj.utils.UpdateUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private MainActivity activity;
    /**
     * At 300,000 bytes the server's one-decimal megabyte size is 300000 / 1048576 ≈ 0.286, printed
     * as 0.3, which is the (0.3M) that startUpCheckShowsNewerRelease expects.
     */
    private final byte[] apk = new byte[300_000];

    @Before
    public void serve() throws Exception {
        // The fixed seed gives the same bytes on each run, and download tests compare the saved
        // file against this array.
        new Random(7).nextBytes(apk);
        Files.write(folder.newFile("new.apk").toPath(), apk);
        // The port is taken from the app's own server URL so that the app's requests reach this
        // server, and creating it fails if that port is already bound.
        server = AppServer.start(folder.getRoot(), URI.create(ConstantUtil.URL_O2O_INT).getPort());
    }

    @After
    public void stop() {
        // Delay 0 stops at once and frees the port for the next test's server.
        server.stop(0);
    }

    /** Runs the main looper until done or the time is up; tells whether done. */
    static boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // Polls every 10 ms: each round first drains the main looper's queued messages, then tests
        // the condition, so a condition met by a posted callback is seen in the same round.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        // Returns false instead of failing, so callers can also assert that something did not
        // happen within the time, as PushReceiverTest does.
        return false;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        assertTrue("timed out", idleUntil(done, 10_000));
    }

    /**
     * The server reads this file anew on each request, so a test can change the release between
     * checks without restarting anything.
     */
    private void release(String release) throws Exception {
        Files.write(new File(folder.getRoot(), "release-1.properties").toPath(),
                release.getBytes(StandardCharsets.UTF_8));
    }

    private void release(String version, String force, String apkName) throws Exception {
        // apkName must name a file in the temporary folder for a download to succeed, and gone.apk
        // is used to make it fail.
        release("version=" + version + "\napkDesc=修复问题\nisForceUpdate=" + force
                + "\ncreateDate=2026-12-17\napk=" + apkName);
    }

    /** Starts MainActivity against a newer release and returns the start-up update dialog. */
    private Dialog updateDialog(String force, String apkName) throws Exception {
        // 1.1.0 counts as newer, while 1.0.0 is reported as up to date in
        // startUpCheckIsSilentForSameVersion.
        release("1.1.0", force, apkName);
        activity = Robolectric.setupActivity(MainActivity.class);
        // The dialog appears only after the start-up check's HTTP reply has been delivered on the
        // main looper, hence the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Taps 检查更新 and returns the update dialog's title, or else the toast. */
    private String manualCheck() throws Exception {
        // The content view's first child is the LinearLayout that MainActivity sets, and its first
        // child is the check button.
        ViewGroup content = activity.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        // The click shows the progress dialog at once, so it is the latest dialog right after
        // performClick.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing());
        Dialog latest = ShadowDialog.getLatestDialog();
        // If no dialog followed the progress dialog, the latest is still the progress one and the
        // outcome is read from the latest toast instead.
        return latest != progress ? text(latest, R.id.tv_version) : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startUpCheckShowsNewerRelease() throws Exception {
        Dialog dialog = updateDialog("N", "new.apk");
        assertEquals("1.1.0更新", text(dialog, R.id.tv_version));
        assertEquals("(0.3M)", text(dialog, R.id.tv_size));
        assertEquals("修复问题", text(dialog, R.id.tv_desc));
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        // The width is 85% of the display width, truncated: on a 320-pixel display (int) (0.85 *
        // 320) = 272.
        assertEquals((int) (0.85 * width), dialog.findViewById(R.id.rl_update).getLayoutParams().width);
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void startUpCheckIsSilentForSameVersion() throws Exception {
        release("1.0.0", "N", "new.apk");
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("已经是最新版本", manualCheck());
        // One dialog, the tap's progress dialog, and one toast means the silent start-up check
        // added neither.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void manualCheckReportsFailures() throws Exception {
        updateDialog("N", "new.apk");
        // An older release is reported as 检测版本失败, not as up to date.
        release("0.9.9", "N", "new.apk");
        assertEquals("检测版本失败", manualCheck());
        // With no release file the server answers resultcode 1, which gives the same toast.
        new File(folder.getRoot(), "release-1.properties").delete();
        assertEquals("检测版本失败", manualCheck());
        // With the server stopped, the request fails at the connection and again gives 检测版本失败.
        server.stop(0);
        assertEquals("检测版本失败", manualCheck());
    }

    @Test
    public void versionRules() throws Exception {
        updateDialog("N", "new.apk");
        // These differ from 1.0.0 in the first, third and second part, and each must be offered as
        // an update.
        for (String newer : new String[] {"2.0.0", "1.0.1", "1.1.0"}) {
            release(newer, "N", "new.apk");
            assertEquals(newer + "更新", manualCheck());
        }
        // A version with only two parts ends in 检测版本失败 instead of being compared.
        release("1.1", "N", "new.apk");
        assertEquals("检测版本失败", manualCheck());
        // Without apkDesc and createDate the server sends both as JSON null, and the check fails
        // although 1.2.0 is newer.
        release("version=1.2.0\nisForceUpdate=N\napk=new.apk");
        assertEquals("检测版本失败", manualCheck());
    }

    @Test
    public void rightButtonDismissesOrQuits() throws Exception {
        Dialog dialog = updateDialog("N", "new.apk");
        dialog.findViewById(R.id.tv_r).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // A second start-up on a new activity, this time forced, where the right button reads 退出
        // and finishes the activity instead of only closing the dialog.
        dialog = updateDialog("Y", "new.apk");
        assertEquals("退出", text(dialog, R.id.tv_r));
        dialog.findViewById(R.id.tv_r).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sizeKeepsItsOwnUnit() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // Calls promptUpdate directly with a size that is not a bare number, which the dialog
        // shows in parentheses with no M appended.
        UpdateUtils.promptUpdate(activity, new VersionBean("1.1.0", "12MB", "", "", "N", null));
        assertEquals("(12MB)", text(ShadowDialog.getLatestDialog(), R.id.tv_size));
    }

    /** Downloads the release through the left button and returns the install prompt. */
    private AlertDialog download(Dialog dialog) throws Exception {
        // With unmounted storage the left button does not download, as
        // downloadFailuresAndUnmountedStorage shows, so the state is set to mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dialog.findViewById(R.id.tv_l).performClick();
        TextView progress = dialog.findViewById(R.id.tv_pro2);
        ProgressBar bar = dialog.findViewById(R.id.pb_download);
        // The install prompt opens after the download's success callback, so a new latest dialog
        // marks the end of the download.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        assertEquals("当前进度：100%", progress.getText().toString());
        // Progress and maximum are both byte counts, taken from the bytes read and the response's
        // content length, so both end at 300,000.
        assertEquals(apk.length, bar.getProgress());
        assertEquals(apk.length, bar.getMax());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private File saved() {
        return new File(Environment.getExternalStorageDirectory(), "wjjupdate.apk");
    }

    @Test
    public void downloadSavesApkWithProgress() throws Exception {
        Dialog dialog = updateDialog("N", "new.apk");
        AlertDialog prompt = download(dialog);
        assertArrayEquals(apk, Files.readAllBytes(saved().toPath()));
        // The update dialog stays open under the install prompt, with its update panel still
        // shown.
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.rl_update).isShown());
        assertTrue(prompt.isShowing());
    }

    @Test
    public void downloadFailuresAndUnmountedStorage() throws Exception {
        Dialog dialog = updateDialog("N", "new.apk");
        // With unmounted storage the click leaves the update panel shown.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        dialog.findViewById(R.id.tv_l).performClick();
        assertTrue(dialog.findViewById(R.id.rl_update).isShown());

        // gone.apk is not in the folder, so the APK request gets 404, which HttpUtils reports as a
        // failure; the dialog then closes and 更新失败 is shown.
        Dialog missing = updateDialog("N", "gone.apk");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        missing.findViewById(R.id.tv_l).performClick();
        waitFor(() -> !missing.isShowing());
        assertEquals("更新失败", ShadowToast.getTextOfLatestToast());
    }

    private void signatures(String installed, String archive) {
        PackageInfo info = new PackageInfo();
        info.packageName = activity.getPackageName();
        // The archive and the installed package each get a signature from a hex string, so equal
        // strings model a matching signer and different strings a mismatch.
        info.signatures = new Signature[] {new Signature(archive)};
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(saved().getAbsolutePath(), info);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(info.packageName)
                .signatures = new Signature[] {new Signature(installed)};
    }

    @Test
    public void installOpensTheApkWhenSignedLikeTheApp() throws Exception {
        AlertDialog prompt = download(updateDialog("N", "new.apk"));
        signatures("cafe", "cafe");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before reading which activity was started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(saved()), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void installRefusesAnotherSignature() throws Exception {
        AlertDialog prompt = download(updateDialog("N", "new.apk"));
        signatures("cafe", "beef");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With a mismatch no install is started and the downloaded file is removed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(saved().exists());
        assertEquals("更新失败", ShadowToast.getTextOfLatestToast());
    }
}
