package org.garlevo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final PullRefreshLayout layout =
            (PullRefreshLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    private final WebView web = (WebView) layout.getChildAt(1);

    @Test
    public void startTurnsCookiesOnAndSchedulesReminders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Bbs1Application);
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertEquals(new ComponentName(app, MainActivity.class),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent());
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(new ComponentName(app, NotificationScheduler.class), job.getService());
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertEquals("论坛提醒", app.getSystemService(NotificationManager.class)
                .getNotificationChannel(NotificationScheduler.CHANNEL).getName());
    }

    @Test
    public void showsForumInPullRefreshLayout() {
        assertEquals("https://forum.example/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        System.out.println("MainActivity shows " + layout.getClass().getSimpleName() + " > WebView "
                + shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pullPastTriggerReloadsUntilPageFinished() {
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 100, 0));
        for (int y = 120; y <= 400; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 50, 400, 0));
        assertTrue(layout.isRefreshing());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        shadowOf(web).getWebViewClient().onPageFinished(web, MainActivity.HOME);
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void menuOpensUpdateScreen() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals("应用更新", item.getTitle());
        assertTrue(activity.onOptionsItemSelected(item));
        assertEquals(new ComponentName(activity, AppUpdateActivity.class),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void manifestNamesShortcutsAndNetworkSecurityConfig() throws Exception {
        PackageManager pm = activity.getPackageManager();
        assertEquals(R.xml.shortcuts, pm.getActivityInfo(new ComponentName(activity, MainActivity.class),
                PackageManager.GET_META_DATA).metaData.getInt("android.app.shortcuts"));
        assertEquals(R.xml.network_security_config, activity.getApplicationInfo().networkSecurityConfigRes);
        XmlResourceParser shortcuts = activity.getResources().getXml(R.xml.shortcuts);
        while (!"extra".equals(shortcuts.getName())) {
            if ("shortcut".equals(shortcuts.getName())) {
                assertEquals(R.drawable.ic_settings, shortcuts.getAttributeResourceValue(ANDROID, "icon", 0));
                assertEquals(R.string.shortcut_notification_settings,
                        shortcuts.getAttributeResourceValue(ANDROID, "shortcutShortLabel", 0));
            }
            if ("intent".equals(shortcuts.getName())) {
                assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shortcuts.getAttributeValue(ANDROID, "action"));
            }
            shortcuts.next();
        }
        assertEquals("org.garlevo.app", shortcuts.getAttributeValue(ANDROID, "value"));
        XmlResourceParser security = activity.getResources().getXml(R.xml.network_security_config);
        while (!"base-config".equals(security.getName())) security.next();
        assertEquals("false", security.getAttributeValue(null, "cleartextTrafficPermitted"));
    }
}
