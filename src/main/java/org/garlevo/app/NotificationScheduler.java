/*
 * Forum reminders. schedule creates the notification channel and, unless it is already pending, a
 * periodic background job. Each run of the job sends the WebView's forum cookies to the forum's
 * notice endpoint and posts one notification when the signed-in user has a new unread count, or
 * cancels it when nothing is unread. Failures are silent, like automatic update checks.
 */
package org.garlevo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class NotificationScheduler extends JobService {
    static final String ENDPOINT = "https://forum.example/index.php?a=app_notice";
    static final String CHANNEL = "forum_reminders";
    static final int JOB_ID = 1;
    static final int NOTIFICATION_ID = 1;

    static void schedule(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getString(R.string.notification_channel_description));
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        for (JobInfo pending : scheduler.getAllPendingJobs()) {
            if (pending.getId() == JOB_ID) return;
        }
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, NotificationScheduler.class))
                .setPeriodic(15L * 60L * 1000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            check(this);
            jobFinished(params, false);
        }, "forum-reminders").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    /** One run of the job: asks the forum for the unread count and shows or cancels the notification. */
    static void check(Context context) {
        try {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(false);
            String cookies = CookieManager.getInstance().getCookie(MainActivity.HOME);
            if (cookies != null) conn.setRequestProperty("Cookie", cookies);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) return;
                try (InputStream in = conn.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int read; (read = in.read(buffer)) != -1; ) body.write(buffer, 0, read);
                }
            } finally {
                conn.disconnect();
            }
            JSONObject answer = new JSONObject(body.toString("UTF-8"));
            if (!answer.optBoolean("ok")) return;
            show(context, answer.getInt("unread"));
        } catch (Exception ignored) {
            // Reminder checks fail silently; the next run tries again.
        }
    }

    private static void show(Context context, int unread) {
        SharedPreferences prefs = context.getSharedPreferences("forum_reminders", Context.MODE_PRIVATE);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (unread <= 0) {
            manager.cancel(NOTIFICATION_ID);
            prefs.edit().remove("shown").apply();
            return;
        }
        if (unread == prefs.getInt("shown", 0)) return;
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        manager.notify(NOTIFICATION_ID, builder
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("你有 " + unread + " 条未读提醒")
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
        prefs.edit().putInt("shown", unread).apply();
    }
}
