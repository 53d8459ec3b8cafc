package org.garlevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArchiveSignatures.class)
public class AppUpdateTest extends StubServerTest {
    private static void assertRefused(String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(Exception.class, call).getMessage());
    }

    @Test
    public void resumedMainScreenOpensUpdateScreenAtMostEverySixHours() throws Exception {
        publish(RELEASE);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.windowFocusChanged(true);
        shadowOf(main.get()).getNextStartedActivity(); // the notification permission request
        awaitAutomaticCheck();
        // A release that arrived before the window had focus is left to the next resume.
        main.pause().resume();
        awaitAutomaticCheck();
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AppUpdateActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, new JSONObject(opened.getStringExtra("release")).getInt("version_code"));
        SharedPreferences prefs = AppUpdate.prefs(main.get());
        long checked = prefs.getLong("last_check", 0);
        main.pause().resume();
        assertEquals(checked, prefs.getLong("last_check", 0));
        prefs.edit().putBoolean("automatic", false).remove("last_check").apply();
        main.pause().resume();
        assertFalse(prefs.contains("last_check"));
        awaitAutomaticCheck();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void automaticCheckRetriesFailedCheckAfterFifteenMinutes() throws Exception {
        publish(RELEASE.replace("version_code=2", "version_code="));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = AppUpdate.prefs(activity);
        long now = System.currentTimeMillis();
        prefs.edit().putLong("last_check", now - Duration.ofHours(6).toMillis() + 60_000).apply();
        AppUpdate.automatic(activity);
        assertEquals(now - Duration.ofHours(6).toMillis() + 60_000, prefs.getLong("last_check", 0));
        // A clock moved back does not block the check.
        prefs.edit().putLong("last_check", now + Duration.ofHours(1).toMillis()).apply();
        AppUpdate.automatic(activity);
        awaitAutomaticCheck();
        long failed = prefs.getLong("last_check", 0);
        assertNotEquals(now + Duration.ofHours(1).toMillis(), failed);
        // 14 and 16 minutes after the failed check:
        long fourteen = failed - Duration.ofMinutes(14).toMillis(), sixteen = failed - Duration.ofMinutes(16).toMillis();
        prefs.edit().putLong("last_check", fourteen).apply();
        AppUpdate.automatic(activity);
        assertEquals(fourteen, prefs.getLong("last_check", 0));
        prefs.edit().putLong("last_check", sixteen).apply();
        AppUpdate.automatic(activity);
        assertNotEquals(sixteen, prefs.getLong("last_check", 0));
        awaitAutomaticCheck();
    }

    @Test
    public void connectRefusesOtherUrlsBeforeAnyNetworkAccess() {
        for (String url : new String[]{"http://updates.example/a.apk", "https://forum.example/a.apk",
                "https://updates.example:8443/a.apk", "https://user@updates.example/a.apk"}) {
            assertRefused("更新地址必须使用 updates.example 的 HTTPS 链接", () -> AppUpdate.connect(url));
        }
    }

    @Test
    public void fetchRefusesBadAnswers() throws Exception {
        publish(RELEASE.replace("version_code=2", "version_code="));
        assertRefused("版本接口返回异常", AppUpdate::fetch);
        publish(RELEASE + "notes=" + "很长的说明".repeat(5000) + "\n");
        assertRefused("版本信息过大", AppUpdate::fetch);
        Path moved = Files.move(release, release.resolveSibling("moved-" + release.getFileName()));
        try {
            assertRefused("服务器暂时无法提供更新（HTTP 500）", AppUpdate::fetch);
        } finally {
            Files.move(moved, release);
        }
    }

    @Test
    public void validateRefusesReleasesAndFilesThatDoNotFit() throws Exception {
        Activity context = Robolectric.buildActivity(Activity.class).get();
        publish(RELEASE);
        JSONObject offered = AppUpdate.fetch();
        String invalid = "版本信息无效，请联系管理员核对 APK 的版本和校验值";
        for (String[] change : new String[][]{{"package_name", "org.example.other"}, {"version_code", "1"},
                {"sha256", offered.getString("sha256").toUpperCase()}, {"size", "0"}, {"size", "209715201"}}) {
            JSONObject bad = new JSONObject(offered.toString()).put(change[0], change[1]);
            assertRefused(invalid, () -> AppUpdate.validateRelease(context, bad));
        }
        JSONObject newerSdk = new JSONObject(offered.toString()).put("min_sdk", 99);
        assertRefused("当前 Android 版本不支持此更新", () -> AppUpdate.validateRelease(context, newerSdk));

        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "downloaded.apk");
        Files.copy(release.resolve("app-2.apk"), apk.toPath());
        JSONObject longer = new JSONObject(offered.toString()).put("size", apk.length() + 1);
        assertRefused("安装包大小不一致，请重新下载", () -> AppUpdate.validateApk(context, apk, longer));
        JSONObject otherHash = new JSONObject(offered.toString()).put("sha256", "0".repeat(64));
        assertRefused("安装包校验失败，请重新下载", () -> AppUpdate.validateApk(context, apk, otherHash));
        JSONObject otherVersion = new JSONObject(offered.toString()).put("version_code", 3);
        assertRefused("安装包包名、版本或签名不匹配", () -> AppUpdate.validateApk(context, apk, otherVersion));
    }
}
