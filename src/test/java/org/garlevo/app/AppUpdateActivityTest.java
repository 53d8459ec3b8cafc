package org.garlevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArchiveSignatures.class)
public class AppUpdateActivityTest extends StubServerTest {
    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    private AppUpdateActivity activity;
    private LinearLayout root;
    private TextView status;
    private Button action;

    /** The device knows the app as signed by the key that signed the test APK. */
    @Before
    public void installSignedApp() throws Exception {
        Files.deleteIfExists(release.resolve("app-2.apk"));
        setInstalledSignatures(pm.getPackageArchiveInfo("src/test/resources/app-2.apk", 0).signatures);
    }

    private void setInstalledSignatures(Signature[] signatures) {
        shadowOf(pm).getInternalMutablePackageInfo("org.garlevo.app").signatures = signatures;
    }

    /** Opens the screen, which checks at once, and waits for the check's outcome. */
    private String open() throws Exception {
        activity = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
        root = (LinearLayout) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        status = (TextView) root.getChildAt(4);
        action = (Button) root.getChildAt(6);
        return settle();
    }

    private String settle() throws Exception {
        await(action::isEnabled);
        return status.getText().toString();
    }

    private String clickAction() throws Exception {
        action.performClick();
        return settle();
    }

    @Test
    public void manualCheckShowsEachOutcome() throws Exception {
        assertEquals("暂未发布可用安装包，请稍后再试。", open());
        publish(RELEASE.replace("version_code=2", "version_code=1"));
        assertEquals("当前已是最新版本。", clickAction());
        publish(RELEASE.replace("package_name=org.garlevo.app", "package_name=org.example.other"));
        assertEquals("更新未完成：版本信息无效，请联系管理员核对 APK 的版本和校验值", clickAction());
        publish(RELEASE);
        assertEquals("发现新版本 2.0 (2)\n大小：0.00 MB\n\n修复若干问题", clickAction());
        assertEquals("下载更新", action.getText().toString());
    }

    @Test
    public void downloadIsVerifiedThenInstalledAfterPermission() throws Exception {
        publish(RELEASE);
        open();
        action.performClick();
        ShadowActivity screen = shadowOf(activity);
        await(() -> screen.peekNextStartedActivity() != null);
        Intent settings = screen.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:org.garlevo.app"), settings.getData());
        assertEquals(Files.size(release.resolve("app-2.apk")), AppUpdate.apk(activity).length());

        shadowOf(pm).setCanRequestPackageInstalls(true);
        screen.receiveResult(settings, Activity.RESULT_OK, null);
        await(() -> screen.peekNextStartedActivity() != null);
        Intent install = screen.getNextStartedActivity();
        Uri apk = Uri.parse("content://org.garlevo.app.updates/app-update.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(apk, install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(apk, install.getClipData().getItemAt(0).getUri());
    }

    @Test
    public void downloadFromAnotherSignerIsRejected() throws Exception {
        setInstalledSignatures(new Signature[]{new Signature("0102030405")});
        publish(RELEASE);
        open();
        assertEquals("更新未完成：安装包签名不一致，无法覆盖更新", clickAction());
        assertEquals("重新下载", action.getText().toString());
        assertFalse(AppUpdate.apk(activity).exists());
        assertEquals(0, activity.getCacheDir().list((dir, name) -> name.endsWith(".part")).length);
    }

    @Test
    public void switchStoresChoiceAndClearsLastCheck() throws Exception {
        open();
        AppUpdate.prefs(activity).edit().putLong("last_check", 1).apply();
        ((Switch) root.getChildAt(2)).performClick();
        assertFalse(AppUpdate.prefs(activity).getBoolean("automatic", true));
        assertFalse(AppUpdate.prefs(activity).contains("last_check"));
    }

    @Test
    public void browserAndLaterButtons() throws Exception {
        open();
        root.getChildAt(7).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://forum.example/index.php?a=app_download"), browser.getData());
        root.getChildAt(8).performClick();
        assertTrue(activity.isFinishing());
    }
}
