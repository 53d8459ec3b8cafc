/*
 * Shows a self-built screen for checking, downloading, verifying and installing app updates, with
 * all network and file work on background threads that report back through runOnUiThread. The
 * action button dispatches to check, download or install depending on whether a release is known
 * and whether the update APK file already exists. State is shared through the release object, the
 * busy flag that blocks overlapping work, and the stopped flag that turns late callbacks into
 * no-ops once the activity is destroyed. A download writes to a temporary file, passes it to
 * AppUpdate.validateApk, renames it to AppUpdate.apk, then starts install, which validates again
 * before handing a content URI to the system installer.
 */
package org.garlevo.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONObject;

public class AppUpdateActivity extends Activity {
    private static final int REQUEST_INSTALL_PERMISSION = 3001;
    /**
     * Set only after showRelease accepts a newer version, so a non-null value means the button
     * offers download or install, and it is saved across recreation.
     */
    private JSONObject release;
    /**
     * Volatile because worker threads read it to abort the download loop after onDestroy sets it.
     */
    private volatile boolean stopped;
    /**
     * Written by the download thread and read by onDestroy on the UI thread, whose disconnect lets
     * a blocked read fail instead of running on.
     */
    private volatile HttpURLConnection connection;
    /**
     * Read and written only on the UI thread, keeping at most one check, download or verification
     * in flight.
     */
    private boolean busy;
    /**
     * Lets onActivityResult resume installing only when this screen itself opened the permission
     * settings.
     */
    private boolean waitingPermission;
    private TextView status;
    private ProgressBar progress;
    private Button action;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels, for example 48 px at a density of 2.0.
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText("应用更新");
        title.setTextSize(22);
        root.addView(title);

        TextView version = new TextView(this);
        version.setText("当前版本：" + AppUpdate.currentVersion(this));
        root.addView(version);

        Switch automatic = new Switch(this);
        automatic.setText("自动检查新版本");
        automatic.setChecked(AppUpdate.prefs(this).getBoolean("automatic", true));
        // Turning the switch either way also removes the stored last_check value.
        automatic.setOnCheckedChangeListener((button, enabled) -> AppUpdate.prefs(this).edit().putBoolean("automatic", enabled).remove("last_check").apply());
        root.addView(automatic);

        TextView notice = new TextView(this);
        notice.setText("打开应用时自动检查，每 6 小时最多一次。下载前由你确认，下载完成后交给系统确认安装，保留登录和应用数据。");
        root.addView(notice);

        status = new TextView(this);
        status.setTextSize(16);
        status.setPadding(0, padding, 0, padding);
        root.addView(status);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setVisibility(android.view.View.GONE);
        root.addView(progress);

        action = new Button(this);
        action.setText("检查新版本");
        action.setOnClickListener(v -> {
            if (release == null) check();
            else if (AppUpdate.apk(this).isFile()) install();
            else download();
        });
        root.addView(action);

        Button browser = new Button(this);
        browser.setText("浏览器手动下载");
        browser.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://forum.example/index.php?a=app_download")));
            } catch (Exception e) {
                status.setText("无法打开浏览器");
            }
        });
        root.addView(browser);

        Button later = new Button(this);
        later.setText("稍后再说 / 返回");
        later.setOnClickListener(v -> finish());
        root.addView(later);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        // Saved state wins over the launching intent's extra; with neither, a network check starts
        // at once, and unparsable JSON goes to fail.
        String cached = saved != null ? saved.getString("release") : getIntent().getStringExtra("release");
        try {
            if (cached != null) showRelease(new JSONObject(cached));
            else check();
        } catch (Exception e) {
            fail(e);
        }
    }

    private void work(String message) {
        busy = true;
        action.setEnabled(false);
        status.setText(message);
    }

    private void check() {
        if (busy) return;
        // Cleared first, so a failed check leaves the button offering another check rather than a
        // stale download.
        release = null;
        work("正在检查新版本…");
        new Thread(() -> {
            try {
                JSONObject found = AppUpdate.fetch();
                runOnUiThread(() -> {
                    // The fetch may finish after the activity is gone; then the views are left
                    // alone.
                    if (stopped) return;
                    busy = false;
                    action.setEnabled(true);
                    try {
                        showRelease(found);
                    } catch (Exception e) {
                        fail(e);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> fail(e));
            }
        }, "app-update-manual").start();
    }

    private void showRelease(JSONObject found) throws Exception {
        if (!found.optBoolean("available")) {
            status.setText("暂未发布可用安装包，请稍后再试。");
            return;
        }
        // Only a strictly higher version_code than the installed one is offered; an equal code
        // counts as up to date.
        if (found.optLong("version_code") <= AppUpdate.code(AppUpdate.installed(this))) {
            status.setText("当前已是最新版本。");
            return;
        }
        // Any exception here leaves release unchanged and reaches the caller's fail handler.
        AppUpdate.validateRelease(this, found);
        release = found;
        status.setText("发现新版本 " + found.optString("version") + " (" + found.optLong("version_code") + ")\n"
                + String.format(Locale.ROOT, "大小：%.2f MB\n\n", found.optLong("size") / 1048576d)
                + found.optString("notes", ""));
        action.setText(AppUpdate.apk(this).isFile() ? "校验并安装" : "下载更新");
    }

    private void download() {
        if (busy || release == null) return;
        work("正在下载更新…");
        progress.setProgress(0);
        progress.setVisibility(android.view.View.VISIBLE);
        new Thread(() -> {
            File temporary = null;
            try {
                // Created before anything else so the finally block can delete it whatever fails
                // later.
                temporary = File.createTempFile("app-update-", ".part", getCacheDir());
                // Runs again on the worker thread just before the URL and size are taken from the
                // release.
                AppUpdate.validateRelease(this, release);
                connection = AppUpdate.connect(release.getString("url"));
                long expected = release.getLong("size");
                try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[32768];
                    long downloaded = 0;
                    int last = -1;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        if (stopped || Thread.currentThread().isInterrupted()) throw new IOException("下载已取消");
                        downloaded += count;
                        // Never exceed the declared size, and never more than 200 MB
                        if (downloaded > expected || downloaded > AppUpdate.MAX_BYTES) throw new IOException("安装包超过预期大小");
                        out.write(buffer, 0, count);
                        // UI updates are posted only when the whole percentage changes, for
                        // example 32768 of 20000000 bytes is still 0, so roughly 101 posts at
                        // most.
                        int percent = (int) (downloaded * 100 / expected);
                        if (percent != last) {
                            last = percent;
                            runOnUiThread(() -> {
                                if (!stopped) progress.setProgress(percent);
                            });
                        }
                    }
                }
                // Covers a cancellation that lands after the last chunk has been read.
                if (stopped) throw new IOException("下载已取消");
                AppUpdate.validateApk(this, temporary, release);
                File target = AppUpdate.apk(this);
                // The old APK is removed first so the rename does not meet an existing file.
                if (target.exists() && !target.delete()) {
                    throw new IOException("无法替换旧安装包");
                }
                if (!temporary.renameTo(target)) {
                    throw new IOException("无法保存安装包");
                }
                runOnUiThread(() -> {
                    if (stopped) return;
                    busy = false;
                    action.setEnabled(true);
                    progress.setVisibility(android.view.View.GONE);
                    action.setText("安装更新");
                    install();
                });
            } catch (Exception e) {
                runOnUiThread(() -> fail(e));
            } finally {
                if (connection != null) connection.disconnect();
                // After a successful rename nothing remains at this path, so this only cleans up
                // partial or rejected downloads.
                if (temporary != null) temporary.delete();
            }
        }, "app-update-download").start();
    }

    private void install() {
        if (busy || release == null) return;
        work("正在校验安装包…");
        new Thread(() -> {
            try {
                // The stored APK is checked again before every install, including one that follows
                // a fresh download.
                AppUpdate.validateApk(this, AppUpdate.apk(this), release);
                runOnUiThread(() -> {
                    if (stopped) return;
                    busy = false;
                    action.setEnabled(true);
                    action.setText("安装更新");
                    try {
                        // From API 26 the app needs the install-unknown-apps grant; the settings
                        // screen is opened and onActivityResult rechecks it on return.
                        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
                            waitingPermission = true;
                            status.setText("请在系统设置中允许此应用安装未知应用，返回后继续安装。");
                            startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getPackageName())), REQUEST_INSTALL_PERMISSION);
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The APK is exposed through this content authority rather than as a file
                        // path, and the read grant flag together with the clip data lets the
                        // installer open it.
                        Uri uri = Uri.parse("content://" + getPackageName() + ".updates/app-update.apk");
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setClipData(ClipData.newRawUri("APK", uri));
                        startActivity(intent);
                        status.setText("已打开系统安装器。若取消安装，可点击“安装更新”重试。");
                    } catch (Exception e) {
                        fail(e);
                    }
                });
            } catch (Exception e) {
                // A file that fails validation is deleted before fail runs, so the button then
                // offers a new download instead of another install.
                AppUpdate.apk(this).delete();
                runOnUiThread(() -> fail(e));
            }
        }, "app-update-verify").start();
    }

    private void fail(Exception e) {
        if (stopped) return;
        busy = false;
        action.setEnabled(true);
        progress.setVisibility(android.view.View.GONE);
        status.setText("更新未完成：" + (e.getMessage() == null ? "请检查网络后重试" : e.getMessage()));
        // The label follows the state: no release means checking again, an existing APK means
        // installing again, otherwise downloading again.
        action.setText(release == null ? "重新检查" : (AppUpdate.apk(this).isFile() ? "重试安装" : "重新下载"));
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == REQUEST_INSTALL_PERMISSION && waitingPermission) {
            waitingPermission = false;
            // Install runs its own guards, so it does nothing if other work started in the
            // meantime.
            if (Build.VERSION.SDK_INT < 26 || getPackageManager().canRequestPackageInstalls()) install();
            else status.setText("尚未允许安装权限。点击“安装更新”可再次授权，或使用浏览器手动下载。");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Lets onCreate restore the offered release after recreation without a new network check.
        if (release != null) state.putString("release", release.toString());
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onDestroy() {
        // Set before disconnecting, so the download loop and any queued UI callbacks see it and
        // stop.
        stopped = true;
        if (connection != null) connection.disconnect();
        super.onDestroy();
    }
}
