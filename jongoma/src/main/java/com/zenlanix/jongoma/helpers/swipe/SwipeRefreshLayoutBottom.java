/*
 * A FrameLayout holding one scrolling child next to its own ProgressBar, which turns an upward
 * pull at the end of that child's scroll into a refresh. onInterceptTouchEvent takes over the
 * gesture once the finger has moved up past the touch slop. onTouchEvent then calls the listener
 * on release if the pull went past 64dp. setRefreshing shows the spinner and blocks new pulls
 * until it is set back to false.
 */
package com.zenlanix.jongoma.helpers.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The bottom twin of SwipeRefreshLayout: pulling up once its content is scrolled to the end calls
 * the listener, and a spinner shows at the bottom while refreshing.
 */
public class SwipeRefreshLayoutBottom extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final ProgressBar progress;
    private final int touchSlop;
    private final float distanceToRefresh;
    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;
    private boolean dragging;

    public SwipeRefreshLayoutBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 64dp converted to pixels.
        distanceToRefresh = 64 * getResources().getDisplayMetrics().density;
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        progress.setVisibility(refreshing ? VISIBLE : GONE);
        // Keeps the spinner drawn above the content.
        progress.bringToFront();
    }

    private View target() {
        // The spinner is added in the constructor, so children inflated later sit after it; the
        // content is whichever child is not the spinner.
        return getChildAt(0) == progress ? getChildAt(1) : getChildAt(0);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        View target = target();
        return target != null && target.canScrollVertically(direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // canScrollVertically(1) asks the content whether it can still scroll toward its end; a
        // pull is taken only once it cannot.
        if (!isEnabled() || refreshing || canScrollVertically(1)) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // downY minus y is positive when the finger moves up; the slop leaves taps and
                // small jitters to the content.
                if (downY - ev.getY() > touchSlop) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        // Once this returns true, the rest of the gesture goes to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // E.g. at density 2 the threshold is 128px: a drag from y=900 to 760 covers 140px and
            // refreshes, while one ending at 800 covers 100px and does not.
            boolean pulled = dragging && downY - ev.getY() > distanceToRefresh;
            dragging = false;
            // A cancelled gesture clears the drag but never refreshes.
            if (pulled && action == MotionEvent.ACTION_UP && listener != null) {
                listener.onRefresh();
            }
        }
        // Claims every event so the whole gesture keeps arriving here.
        return true;
    }
}
