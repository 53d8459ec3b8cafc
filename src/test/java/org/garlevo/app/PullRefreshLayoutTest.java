package org.garlevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class PullRefreshLayoutTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final PullRefreshLayout layout = new PullRefreshLayout(activity);
    private final View target = new View(activity);
    private int refreshes;

    public PullRefreshLayoutTest() {
        activity.setContentView(layout);
        layout.addView(target);
        layout.setScrollTarget(target);
        layout.setOnRefreshListener(() -> refreshes++);
    }

    /** A drag from y 100 down to toY; with a second finger on the screen from secondFingerAt on. */
    private void drag(int toY, int secondFingerAt) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        for (int y = 110; y <= toY; y += 10) {
            layout.dispatchTouchEvent(y < secondFingerAt ? MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0) : twoFingers(t, y));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, toY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static MotionEvent twoFingers(long t, float y) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            coords[i].x = 50 + 100 * i;
            coords[i].y = y;
        }
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void onlyPullPastTriggerRefreshes() {
        drag(180, Integer.MAX_VALUE);
        assertEquals(0, refreshes);
        assertEquals(0f, target.getTranslationY(), 0f);
        drag(400, Integer.MAX_VALUE);
        assertEquals(1, refreshes);
        assertTrue(layout.isRefreshing());
        assertEquals(52f, target.getTranslationY(), 0f);
    }

    @Test
    public void disabledOrSecondFingerDoesNotRefresh() {
        layout.setEnabled(false);
        drag(400, Integer.MAX_VALUE);
        layout.setEnabled(true);
        drag(400, 300);
        assertEquals(0, refreshes);
        assertFalse(layout.isRefreshing());
        assertEquals(0f, target.getTranslationY(), 0f);
    }

    @Test
    public void refreshEndsAfterTimeout() {
        drag(400, Integer.MAX_VALUE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14000));
        assertTrue(layout.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(layout.isRefreshing());
    }
}
