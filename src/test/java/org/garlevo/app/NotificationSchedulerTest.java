package org.garlevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.webkit.CookieManager;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationSchedulerTest extends StubServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @Before
    public void forumKnowsSession() throws Exception {
        Files.writeString(forum.resolve("sessions.properties"), "s1=alice\n");
    }

    private Notification runWithUnread(String reminders) throws Exception {
        Files.writeString(forum.resolve("alice.txt"), reminders);
        NotificationScheduler.check(app);
        return shadowOf(manager).getNotification(NotificationScheduler.NOTIFICATION_ID);
    }

    @Test
    public void postsUnreadCountOfSignedInUser() throws Exception {
        CookieManager.getInstance().setCookie(MainActivity.HOME, "sid=s1");
        Notification shown = runWithUnread("回复一\n回复二\n回复三\n");
        assertEquals("你有 3 条未读提醒", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("论坛", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.drawable.ic_stat_notify, shown.getSmallIcon().getResId());
        assertEquals(new ComponentName(app, MainActivity.class),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent());
        System.out.println("Notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void unknownSessionPostsNothing() throws Exception {
        CookieManager.getInstance().setCookie(MainActivity.HOME, "sid=stale");
        assertNull(runWithUnread("回复一\n"));
    }

    @Test
    public void sameCountPostsOnceAndZeroCancels() throws Exception {
        CookieManager.getInstance().setCookie(MainActivity.HOME, "sid=s1");
        runWithUnread("回复一\n回复二\n");
        manager.cancelAll();
        assertNull(runWithUnread("回复一\n回复二\n"));
        assertEquals("你有 1 条未读提醒",
                runWithUnread("回复一\n").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(runWithUnread(""));
    }
}
