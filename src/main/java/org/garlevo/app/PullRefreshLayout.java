/*
 * Implements pull-to-refresh on a FrameLayout by shifting a separately registered scroll target
 * down with translationY and fading a pill-shaped hint TextView in above it. onInterceptTouchEvent
 * and onTouchEvent share startY, anchorY, pull and pulling, so a drag is claimed only once the
 * target is at its top and the finger has moved down more than touchSlop. Releasing past
 * triggerPull calls startRefresh, which holds the content at restPull until finishRefresh runs or
 * a 15-second timeout does. setScrollTarget must be called before any pull can start, because
 * canPull is false while scrollTarget is null.
 */
package org.garlevo.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

/** 不依赖 SwipeRefreshLayout 的下拉刷新布局：下拉时内容整体下移，顶部显示提示。 */
public class PullRefreshLayout extends FrameLayout {
    public interface OnRefreshListener { void onRefresh(); }

    private final float density;
    private final int touchSlop;
    /**
     * Pixel distances derived from dp values: at density 2, maxPull is 192, triggerPull 112 and
     * restPull 104, so the resting offset sits just below the release threshold.
     */
    private final float maxPull;
    private final float triggerPull;
    private final float restPull;
    private final long refreshTimeoutMs = 15000;
    /**
     * Runs finishRefresh if the listener never ends the refresh within refreshTimeoutMs;
     * startRefresh posts it, and finishRefresh and reset remove it.
     */
    private final Runnable refreshTimeout = this::finishRefresh;
    private final TextView hint;
    private View scrollTarget;
    private OnRefreshListener listener;
    private float startY;
    private float anchorY;
    /**
     * Current content offset in pixels, kept between 0 and maxPull while dragging and set to
     * restPull during a refresh.
     */
    private float pull;
    private boolean pulling;
    private boolean refreshing;
    private boolean enabled = true;

    public PullRefreshLayout(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        maxPull = density * 96;
        triggerPull = density * 56;
        restPull = density * 52;
        setBackgroundColor(Color.WHITE);
        hint = new TextView(context);
        hint.setText("下拉刷新");
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        hint.setTextColor(0xff4b5563);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(dp(14), dp(6), dp(14), dp(6));
        hint.setElevation(density * 24);
        GradientDrawable b = new GradientDrawable();
        b.setColor(Color.WHITE);
        b.setCornerRadius(density * 999f);
        b.setStroke(Math.max(1, dp(1)), 0xffe5e7eb);
        hint.setBackground(b);
        hint.setAlpha(0f);
        hint.setTranslationY(-dp(48));
        addView(hint, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public void setScrollTarget(View target) { scrollTarget = target; }
    public void setOnRefreshListener(OnRefreshListener value) { listener = value; }
    public boolean isRefreshing() { return refreshing; }

    /**
     * Disabling clears any pull in progress, but reset does nothing while refreshing, so an active
     * refresh keeps its offset until finishRefresh.
     */
    @Override public void setEnabled(boolean value) { enabled = value; if (!value) reset(); super.setEnabled(value); }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // 忽略子 View 的禁止拦截请求，始终允许本布局拦截下拉手势。
        super.requestDisallowInterceptTouchEvent(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!enabled || refreshing) return false;
        switch (event.getActionMasked()) {
            // Returning false on down leaves the gesture with the child until a downward drag is
            // detected.
            case MotionEvent.ACTION_DOWN: startY = event.getY(); anchorY = startY; pulling = false; pull = 0; return false;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) return false;
                if (pulling) return false;
                if (!canPull()) { anchorY = event.getY(); return false; }
                // 记录可下拉状态下的最低触点，从该点起下移超过 touchSlop 才开始接管下拉。
                if (event.getY() < anchorY) anchorY = event.getY();
                // Setting startY to anchorY plus touchSlop makes the pulled distance start at zero
                // instead of jumping by the slop.
                if (event.getY() - anchorY > touchSlop) { pulling = true; startY = anchorY + touchSlop; return true; }
                return false;
            default: return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While refreshing or disabled, touches fall through to the default FrameLayout handling.
        if (!enabled || refreshing) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            // Consuming down keeps later events of the gesture here when no child took it.
            case MotionEvent.ACTION_DOWN: startY = event.getY(); anchorY = startY; return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    // A second finger aborts the pull and animates the content back.
                    if (pulling) { pulling = false; settleBack(); }
                    return true;
                }
                if (!pulling) {
                    if (!canPull()) { anchorY = event.getY(); return true; }
                    if (event.getY() < anchorY) anchorY = event.getY();
                    if (event.getY() - anchorY > touchSlop && canPull()) { pulling = true; startY = anchorY + touchSlop; }
                    else return true;
                }
                // The drag is damped to 55 percent and clamped: a finger 200 px below startY gives
                // pull 110, and 400 px gives 220, clamped to 192 at density 2.
                pull = Math.max(0, Math.min(maxPull, (event.getY() - startY) * 0.55f));
                applyPull();
                return true;
            case MotionEvent.ACTION_UP:
                if (!pulling) { pull = 0; return true; }
                pulling = false;
                // At density 2, a pull of 112 or more starts a refresh; anything shorter animates
                // back.
                if (pull >= triggerPull) startRefresh(); else settleBack();
                return true;
            case MotionEvent.ACTION_CANCEL: pulling = false; settleBack(); return true;
            default: return true;
        }
    }

    public void finishRefresh() {
        // Returns early when idle, so repeated calls or a late timeout after a manual finish do
        // nothing.
        if (!refreshing) return;
        refreshing = false;
        removeCallbacks(refreshTimeout);
        pull = 0;
        hint.setText("刷新完成");
        hint.animate().alpha(0f).translationY(-dp(48)).setDuration(200).start();
        if (scrollTarget != null) scrollTarget.animate().translationY(0f).setDuration(200).start();
    }

    private boolean canPull() {
        return scrollTarget != null && !scrollTarget.canScrollVertically(-1);
    }

    private void applyPull() {
        hint.bringToFront();
        if (scrollTarget != null) scrollTarget.setTranslationY(pull);
        // The hint becomes fully opaque at 70 percent of triggerPull: with triggerPull 112, pull
        // 39.2 gives alpha 0.5; Math.max keeps the divisor at least 1.
        float visible = Math.min(1f, pull / Math.max(1f, triggerPull * 0.7f));
        hint.setAlpha(visible);
        // Places the hint's bottom edge 8 dp above the content's current offset.
        hint.setTranslationY(pull - hintHeight() - dp(8));
        hint.setText(pull >= triggerPull ? "松开刷新" : "下拉刷新");
    }

    private void startRefresh() {
        // refreshing is set before the listener runs, so a listener that calls finishRefresh at
        // once still ends the refresh.
        refreshing = true;
        pull = restPull;
        hint.bringToFront();
        removeCallbacks(refreshTimeout);
        postDelayed(refreshTimeout, refreshTimeoutMs);
        hint.setText("正在刷新…");
        hint.animate().alpha(1f).translationY(restPull - hintHeight() - dp(8)).setDuration(160).start();
        if (scrollTarget != null) scrollTarget.animate().translationY(restPull).setDuration(180).start();
        if (listener != null) listener.onRefresh();
    }

    private void settleBack() {
        pull = 0;
        if (scrollTarget != null) scrollTarget.animate().translationY(0f).setDuration(200).start();
        hint.animate().alpha(0f).translationY(-dp(48)).setDuration(160).start();
    }

    private void reset() {
        // Skips while refreshing; otherwise snaps the target and hint back without animation.
        if (refreshing) return;
        pulling = false;
        pull = 0;
        removeCallbacks(refreshTimeout);
        if (scrollTarget != null) scrollTarget.setTranslationY(0f);
        hint.setAlpha(0f);
        hint.setTranslationY(-dp(48));
    }

    private int hintHeight() {
        // Before the first layout the hint height is 0, so 30 dp is used for positioning instead.
        int h = hint.getHeight();
        return h > 0 ? h : dp(30);
    }

    private int dp(float value) { return Math.round(value * density); }
}
