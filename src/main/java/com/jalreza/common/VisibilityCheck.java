package com.jalreza.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Activityの画面表示状態をチェックする
 */
public class VisibilityCheck {
    /**
     * After every 50 addView calls, entries not refreshed within the last 50 accesses are dropped.
     */
    static final int NUM_ACCESSES_BEFORE_TRIMMING = 50;
    private static final int VISIBILITY_THROTTLE_MILLIS = 250;
    // Used for tracking the number of accesses in order to lazily garbage collect.
    private long mAccessCounter = 0;
    // Map is used to manage the tracked views.
    private final Map<View, TrackingInfo> mTrackedViews;

    private final VisibilityChecker mVisibilityChecker;

    private final ArrayList<View> mTrimmedViews;
    // Handler for scheduling visibility checks.
    private final Handler mVisibilityHandler = new Handler(Looper.getMainLooper());
    private final VisibilityRunnable mVisibilityRunnable = new VisibilityRunnable();
    WeakReference<ViewTreeObserver> mWeakViewTreeObserver;
    private ViewTreeObserver.OnPreDrawListener mOnPreDrawListener;
    private boolean mIsVisibilityScheduled;
    private VisibilityTrackerListener mVisibilityTrackerListener;

    public VisibilityCheck(final Activity context) {
        this.mWeakViewTreeObserver = new WeakReference(null);
        // Weak keys let tracked views be collected without calling removeView.
        this.mTrackedViews = new WeakHashMap(10);
        this.mVisibilityChecker = new VisibilityChecker();
        this.mTrimmedViews = new ArrayList(NUM_ACCESSES_BEFORE_TRIMMING);
        this.setViewTreeObserver(context, null);
    }

    public interface VisibilityTrackerListener {
        void getVisibleArea(double percentVisible);
    }

    class VisibilityRunnable implements Runnable {
        @Override
        public void run() {
            // Clear the flag first so a pre-draw during or after this run can schedule the next
            // check.
            mIsVisibilityScheduled = false;

            // Reports the largest visible area among the tracked views.
            double maxPercentViewable = 0.0;

            int minViewablePercent;
            int maxInvisiblePercent;
            View rootView;

            // With no entries 0.0 is reported.
            for (final Iterator<Map.Entry<View, TrackingInfo>> it = mTrackedViews.entrySet().iterator(); it.hasNext(); ) {
                final Map.Entry<View, TrackingInfo> entry = it.next();
                final View view = entry.getKey();
                minViewablePercent = entry.getValue().mMinViewablePercent;
                maxInvisiblePercent = entry.getValue().mMaxInvisiblePercent;
                rootView = entry.getValue().mRootView;
                maxPercentViewable = Math.max(maxPercentViewable, mVisibilityChecker.getVisibleAreaPercent(rootView, view));
            }
            if (mVisibilityTrackerListener != null) {
                mVisibilityTrackerListener.getVisibleArea(maxPercentViewable);
            }
        }
    }

    static class TrackingInfo {
        int mMinViewablePercent;
        int mMaxInvisiblePercent;
        long mAccessOrder;
        View mRootView;
    }

    static class VisibilityChecker {
        private final Rect mClipRect = new Rect();

        /**
         * Returns the fraction of the view's area on screen, or 0 if the view is null, not
         * VISIBLE, its root is detached, or no part is on screen.
         */
        double getVisibleAreaPercent(final View rootView, final View view) {
            if (view == null) {
                return 0.0;
            }

            if (view.getVisibility() != View.VISIBLE) {
                return 0;
            }

            if (rootView.getParent() == null) {
                return 0;
            }

            if (!view.getGlobalVisibleRect(mClipRect)) {
                return 0;
            }

            final long visibleViewArea = (long) mClipRect.height() * mClipRect.width();
            final long totalViewArea = (long) view.getHeight() * view.getWidth();

            // A view of zero width or height gives NaN or infinity here.
            return (double) visibleViewArea / totalViewArea;
        }
    }

    /**
     * Returns the content view of the Activity window, or null when the context is not an
     * Activity.
     */
    private static View getRootViewFromActivity(final Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }

        final View decorView = ((Activity) context).getWindow().getDecorView();

        return decorView.findViewById(android.R.id.content);
    }

    /**
     * Prefers the content view under the view's root, falling back to the root itself.
     */
    private static View getRootViewFromView(final View view) {
        if (view == null) {
            return null;
        }
        ViewCompat.isAttachedToWindow(view);

        final View rootView = view.getRootView();
        if (rootView == null) {
            return null;
        }

        View contentView = rootView.findViewById(android.R.id.content);

        if (contentView != null) {
            return contentView;
        }

        return rootView;
    }

    /**
     * The Activity's content view wins; the view's own root is used only when the context is not
     * an Activity.
     */
    public static View getTopmostView(final Context context, final View adView) {
        final View rootViewFromActivity = getRootViewFromActivity(context);
        final View rootViewFromView = getRootViewFromView(adView);

        final View topmostView;
        if (rootViewFromActivity == null) {
            topmostView = rootViewFromView;
        } else {
            topmostView = rootViewFromActivity;
        }
        return topmostView;
    }

    /**
     * Schedules a visibility check after VISIBILITY_THROTTLE_MILLIS unless one is already pending.
     */
    private void scheduleVisibilityCheck() {
        // Throttles checks: pre-draws arriving within 250ms share one pending run.
        if (mIsVisibilityScheduled) {
            return;
        }
        mIsVisibilityScheduled = true;
        mVisibilityHandler.postDelayed(mVisibilityRunnable, VISIBILITY_THROTTLE_MILLIS);
    }

    /**
     * One listener object is made on the first call and registered only when no live observer is
     * held, so destroy removes the listener that is registered.
     */
    private void setViewTreeObserver(final Context context, final View adView) {
        if (mOnPreDrawListener == null) {
            mOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    scheduleVisibilityCheck();
                    return true;
                }
            };
        }
        final ViewTreeObserver currentViewTreeObserver = mWeakViewTreeObserver.get();
        // Registers once per live observer, so repeated addView calls do not stack listeners.
        if (currentViewTreeObserver == null || !currentViewTreeObserver.isAlive()) {
            // Register the pre-draw listener on the root view's observer.
            final View topmostView = getTopmostView(context, adView);
            if (topmostView == null) {
                return;
            }
            final ViewTreeObserver viewTreeObserver = topmostView.getViewTreeObserver();
            if (!viewTreeObserver.isAlive()) {
                return;
            }
            mWeakViewTreeObserver = new WeakReference(viewTreeObserver);
            viewTreeObserver.addOnPreDrawListener(mOnPreDrawListener);
        }
    }

    /**
     * Tracks a view, using it as its own root view.
     *
     * @param adView           View that will be checked for visibility.
     * @param minPercentViewed Minimum viewable percent.
     */
    public void addView(final View adView,
                        final int minPercentViewed) {
        // Uses the view itself as the root view stored with it.
        addView(adView, adView, minPercentViewed);
    }

    /**
     * Tracks a view with the same value for the viewable and invisible percent.
     *
     * @param rootView         Root view stored with the tracked view.
     * @param view             View that will be checked for visibility.
     * @param minPercentViewed Minimum viewable percent.
     */
    public void addView(final View rootView,
                        final View view,
                        final int minPercentViewed) {
        addView(rootView, view, minPercentViewed, minPercentViewed);
    }

    public void addView(final View rootView,
                        final View view,
                        final int minPercentViewed,
                        final int maxPercentInvisibleViewed) {
        final Context context = view.getContext();

        setViewTreeObserver(context, view);

        // Only a newly tracked view triggers a check; re-adding just refreshes its settings and
        // access order.
        TrackingInfo trackingInfo = this.mTrackedViews.get(view);
        if (trackingInfo == null) {
            trackingInfo = new TrackingInfo();
            mTrackedViews.put(view, trackingInfo);
            this.scheduleVisibilityCheck();
        }

        // The invisible percent never exceeds the viewable percent.
        int minInvisiblePercent = Math.min(maxPercentInvisibleViewed, minPercentViewed);
        trackingInfo.mRootView = rootView;
        trackingInfo.mMinViewablePercent = minPercentViewed;
        trackingInfo.mMaxInvisiblePercent = minInvisiblePercent;
        trackingInfo.mAccessOrder = this.mAccessCounter;
        ++this.mAccessCounter;

        // Periodically remove stale tracked views.
        if (mAccessCounter % NUM_ACCESSES_BEFORE_TRIMMING == 0) {
            // Trims any views which were added before the last NUM_ACCESSES_BEFORE_TRIMMING.
            this.trimTrackedViews(mAccessCounter - NUM_ACCESSES_BEFORE_TRIMMING);
        }
    }

    void clear() {
        this.mTrackedViews.clear();
        // Only messages of what 0 are removed; a runnable posted with postDelayed may still fire
        // after clear.
        this.mVisibilityHandler.removeMessages(0);
        this.mIsVisibilityScheduled = false;
    }

    /**
     * Destroys the tracker.
     */
    public void destroy() {
        this.clear();
        final ViewTreeObserver viewTreeObserver = this.mWeakViewTreeObserver.get();
        if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
            viewTreeObserver.removeOnPreDrawListener(this.mOnPreDrawListener);
        }

        this.mWeakViewTreeObserver.clear();
        this.mVisibilityTrackerListener = null;
    }

    public void removeView(final View view) {
        this.mTrackedViews.remove(view);
    }

    /**
     * Removes views that have a lower access value than minAccessValue.
     *
     * @param minAccessValue The minimum access value (inclusive) allowed before the view is
     *                       removed.
     */
    private void trimTrackedViews(final long minAccessValue) {
        for (Map.Entry<View, TrackingInfo> idViewEntry : this.mTrackedViews.entrySet()) {
            if (idViewEntry.getValue().mAccessOrder < minAccessValue) {
                this.mTrimmedViews.add(idViewEntry.getKey());
            }
        }
        for (final View view : this.mTrimmedViews) {
            this.removeView(view);
        }
        this.mTrimmedViews.clear();
    }

    /**
     * Runs the check at once on the calling thread, without the throttle.
     */
    public void runCheck() {
        if (mVisibilityRunnable != null) {
            mVisibilityRunnable.run();
        }
    }

    public void setVisibilityTrackerListener(VisibilityTrackerListener visibilityTrackerListener) {
        mVisibilityTrackerListener = visibilityTrackerListener;
    }
}
