/*
 * Turns on cookie acceptance for WebView and calls NotificationScheduler.schedule once when the
 * app process starts.
 */
package org.garlevo.app;

import android.app.Application;
import android.webkit.CookieManager;

public class Bbs1Application extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CookieManager.getInstance().setAcceptCookie(true);
        NotificationScheduler.schedule(this);
    }
}
