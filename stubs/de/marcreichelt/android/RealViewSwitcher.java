/* Replacement for de.marcreichelt.android.RealViewSwitcher (a single-file library, not available
 * from any registry): own code, same use. Children are laid side by side, each as wide as the
 * switcher; a horizontal drag scrolls them and on release (or fling) the switcher snaps to the
 * nearest (or the next) screen. */
package de.marcreichelt.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class RealViewSwitcher extends ViewGroup {

    public static interface OnScreenSwitchListener {
        /** Called when the current screen changes, with the new screen's index. */
        void onScreenSwitched(int screen);
    }

    private static final int SNAP_VELOCITY_DIP = 600; // dp per second that count as a fling

    private final Scroller scroller;
    private final int touchSlop;
    private final float snapVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float lastX;
    private boolean dragging;
    // read by background tasks
    private volatile int currentScreen;
    private OnScreenSwitchListener onScreenSwitchListener;

    /** Moves one animation frame further towards the screen being snapped to. */
    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), 0);
                postOnAnimation(this);
            }
        }
    };

    public RealViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        snapVelocity = SNAP_VELOCITY_DIP * context.getResources().getDisplayMetrics().density;
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    /** Jumps to the screen without scrolling. */
    public void setCurrentScreen(int screen) {
        scroller.forceFinished(true);
        setScreen(clamp(screen));
        scrollTo(currentScreen * getWidth(), 0);
        invalidate();
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
        onScreenSwitchListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, heightMeasureSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        if (scroller.isFinished() && !dragging) {
            scrollTo(currentScreen * (r - l), 0);
        }
    }

    /** Takes over the gesture from the children once it turns into a horizontal drag. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = ev.getX();
            dragging = !scroller.isFinished();
            break;
        case MotionEvent.ACTION_MOVE:
            if (Math.abs(ev.getX() - downX) > touchSlop) {
                dragging = true;
                lastX = ev.getX();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            dragging = false;
            break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        float x = ev.getX();
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            scroller.forceFinished(true);
            downX = lastX = x;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!dragging && Math.abs(x - downX) > touchSlop) {
                dragging = true;
            }
            if (dragging) {
                int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
                int scrollX = Math.max(0, Math.min(maxScroll, getScrollX() + (int) (lastX - x)));
                scrollTo(scrollX, 0);
                lastX = x;
            }
            break;
        case MotionEvent.ACTION_UP:
            velocityTracker.computeCurrentVelocity(1000);
            float velocity = velocityTracker.getXVelocity();
            if (velocity > snapVelocity && currentScreen > 0) {
                snapToScreen(currentScreen - 1);
            } else if (velocity < -snapVelocity && currentScreen < getChildCount() - 1) {
                snapToScreen(currentScreen + 1);
            } else {
                snapToNearestScreen();
            }
            endDrag();
            break;
        case MotionEvent.ACTION_CANCEL:
            snapToNearestScreen();
            endDrag();
            break;
        }
        return true;
    }


    private void endDrag() {
        dragging = false;
        velocityTracker.recycle();
        velocityTracker = null;
    }

    private void snapToNearestScreen() {
        int width = getWidth();
        if (width > 0) {
            snapToScreen((getScrollX() + width / 2) / width);
        }
    }

    /** Scrolls to the screen; it is the current screen from now on. */
    private void snapToScreen(int screen) {
        setScreen(clamp(screen));
        int dx = currentScreen * getWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx) * 2);
        removeCallbacks(scrollStep);
        postOnAnimation(scrollStep);
    }

    private void setScreen(int screen) {
        if (screen != currentScreen) {
            currentScreen = screen;
            if (onScreenSwitchListener != null) {
                onScreenSwitchListener.onScreenSwitched(screen);
            }
        }
    }

    private int clamp(int screen) {
        return Math.max(0, Math.min(screen, getChildCount() - 1));
    }
}
