/*
 * Checks a fixed HTTPS host for a newer build of this app, and verifies a downloaded APK before it
 * may replace the installed one. connect opens only allow-listed HTTPS URLs and returns a
 * connection that has already answered 200, and fetch reads at most 64 KiB of JSON through it.
 * automatic throttles background checks with preferences and an atomic flag, then opens
 * AppUpdateActivity with the release JSON. validateRelease checks the metadata against the
 * installed package and the device, and validateApk repeats that check before comparing the
 * downloaded file's size, SHA-256, package name, version code and signing certificates.
 */
package org.garlevo.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Update transport, settings and security validation. */
final class AppUpdate {
    static final String ENDPOINT = "https://updates.example/index.php?a=app_download_update";
    /**
     * Upper bound for the declared size in validateRelease and for the bytes a download reads:
     * 200 × 1024 × 1024 = 209,715,200 bytes.
     */
    static final long MAX_BYTES = 200L * 1024 * 1024;
    /**
     * Allows at most one automatic check thread at a time; automatic sets it with compareAndSet
     * and the thread clears it when it ends.
     */
    private static final AtomicBoolean CHECKING = new AtomicBoolean();

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app_update", Context.MODE_PRIVATE);
    }

    static long code(PackageInfo info) {
        // On API 28 and later the long version code is read; earlier releases only expose the int
        // field.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    static PackageInfo installed(Context c) throws Exception {
        // Signatures are requested so that validateApk can compare the installed certificates with
        // the archive's.
        return c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
    }

    static String currentVersion(Context c) {
        try {
            PackageInfo pi = installed(c);
            return pi.versionName + " (" + code(pi) + ")";
        } catch (Exception e) {
            return "未知";
        }
    }

    static HttpURLConnection connect(String raw) throws Exception {
        URL url = new URL(raw);
        // The URL is rejected before any network access unless it uses https, host
        // updates.example, the default port or 443, and has no user info.
        if (!"https".equalsIgnoreCase(url.getProtocol())
                || !"updates.example".equalsIgnoreCase(url.getHost())
                || (url.getPort() != -1 && url.getPort() != 443)
                || url.getUserInfo() != null) {
            throw new IOException("更新地址必须使用 updates.example 的 HTTPS 链接");
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setInstanceFollowRedirects(false); // Redirects must not leave the allow-listed host.
        conn.setRequestProperty("Cache-Control", "no-cache");
        try {
            // getResponseCode sends the request. On a non-200 status or an error the connection is
            // closed and the exception is rethrown, so callers only receive 200 connections and
            // must disconnect them.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("服务器暂时无法提供更新（HTTP " + conn.getResponseCode() + "）");
            }
            return conn;
        } catch (Exception e) {
            conn.disconnect();
            throw e;
        }
    }

    static JSONObject fetch() throws Exception {
        HttpURLConnection conn = connect(ENDPOINT);
        try (InputStream in = conn.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                // The size is checked before writing, so the body never exceeds 64 KiB; for
                // example, 63 KiB already read plus a 4096-byte chunk gives 66,560 > 65,536 and
                // throws.
                if (out.size() + read > 64 * 1024) {
                    throw new IOException("版本信息过大");
                }
                out.write(buffer, 0, read);
            }
            JSONObject r = new JSONObject(out.toString("UTF-8"));
            // optBoolean returns false for a missing "ok", so an absent flag counts as a failure.
            if (!r.optBoolean("ok")) {
                throw new IOException("版本接口返回异常");
            }
            return r;
        } finally {
            conn.disconnect();
        }
    }

    static void automatic(Activity activity) {
        SharedPreferences p = prefs(activity);
        long age = System.currentTimeMillis() - p.getLong("last_check", 0);
        // Returns when checks are turned off (they are on by default), when the last check was
        // less than 6 hours ago, or when a check is already running. A negative age from a clock
        // moved backwards does not block. Because last_check is backdated by 345 minutes, age
        // reaches the 360-minute limit 15 minutes later.
        if (!p.getBoolean("automatic", true) || (age >= 0 && age < 6L * 60L * 60L * 1000L)
                || !CHECKING.compareAndSet(false, true)) return;
        // Record the check up front so that a failed check is retried only after 15 minutes.
        p.edit().putLong("last_check", System.currentTimeMillis() - 345L * 60L * 1000L).apply();
        new Thread(() -> {
            try {
                JSONObject release = fetch();
                // A successful fetch starts a full 6-hour interval from now.
                p.edit().putLong("last_check", System.currentTimeMillis()).apply();
                // Only a strictly higher version code opens the update screen; a missing
                // version_code reads as 0.
                if (release.optBoolean("available")
                        && release.optLong("version_code") > code(installed(activity))) {
                    activity.runOnUiThread(() -> {
                        if (activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus()) {
                            // Let the next window retry.
                            p.edit().remove("last_check").apply();
                            return;
                        }
                        activity.startActivity(new Intent(activity, AppUpdateActivity.class)
                                .putExtra("release", release.toString()));
                    });
                }
            } catch (Exception ignored) {
                // Automatic checks fail silently.
            } finally {
                // Cleared in finally, so a failed check cannot leave later checks blocked for the
                // rest of the process.
                CHECKING.set(false);
            }
        }, "app-update-check").start();
    }

    /** Rejects release metadata that does not fit this installation and device. */
    static void validateRelease(Context context, JSONObject release) throws Exception {
        // Missing keys read as "" or 0 and fail. The version must be strictly newer, sha256 must
        // be 64 lowercase hex digits, and size must fall in 1..MAX_BYTES.
        if (!context.getPackageName().equals(release.optString("package_name"))
                || release.optLong("version_code") <= code(installed(context))
                || !release.optString("sha256").matches("[a-f0-9]{64}")
                || release.optLong("size") <= 0
                || release.optLong("size") > MAX_BYTES) {
            throw new IOException("版本信息无效，请联系管理员核对 APK 的版本和校验值");
        }
        // A release without min_sdk is treated as needing API 23.
        if (release.optInt("min_sdk", 23) > Build.VERSION.SDK_INT) {
            throw new IOException("当前 Android 版本不支持此更新");
        }
    }

    static File apk(Context context) {
        // One fixed path in the cache directory, so each download replaces the previous one.
        return new File(context.getCacheDir(), "app-update.apk");
    }

    /** Validate the actual downloaded package, not only the server's metadata. */
    static void validateApk(Context context, File file, JSONObject release) throws Exception {
        // The metadata is checked again against the installation as it stands when the file is
        // validated.
        validateRelease(context, release);
        // The cheap length comparison runs before the whole file is hashed.
        if (file.length() != release.getLong("size")) {
            throw new IOException("安装包大小不一致，请重新下载");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder actual = new StringBuilder();
        // b & 0xff maps the signed byte into 0..255, so byte -1 becomes "ff", in the lowercase
        // form the sha256 pattern demands.
        for (byte b : digest.digest()) {
            actual.append(String.format(java.util.Locale.ROOT, "%02x", b & 0xff));
        }
        if (!actual.toString().equals(release.getString("sha256"))) {
            throw new IOException("安装包校验失败，请重新下载");
        }
        PackageInfo downloaded = context.getPackageManager()
                .getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo installed = installed(context);
        // The archive info is null when the file cannot be parsed as a package. Both signature
        // arrays must be present, non-empty and of equal length.
        if (downloaded == null
                || !context.getPackageName().equals(downloaded.packageName)
                || code(downloaded) != release.getLong("version_code")
                || downloaded.signatures == null || installed.signatures == null
                || downloaded.signatures.length == 0
                || downloaded.signatures.length != installed.signatures.length) {
            throw new IOException("安装包包名、版本或签名不匹配");
        }
        // With equal lengths, every installed certificate must also appear among the downloaded
        // ones.
        for (Signature expected : installed.signatures) {
            if (!java.util.Arrays.asList(downloaded.signatures).contains(expected)) {
                throw new IOException("安装包签名不一致，无法覆盖更新");
            }
        }
    }
}
