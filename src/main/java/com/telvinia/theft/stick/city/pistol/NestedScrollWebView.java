/*
 * Lets a WebView act as a nested-scrolling child, so a parent that supports nested scrolling can
 * react to drags on the page. The NestedScrollingChild methods forward to a
 * NestedScrollingChildHelper, and onTouchEvent drives them. A down starts a vertical nested
 * scroll, each move offers the drag to the parent before and after the WebView's own scroll, and
 * up or cancel stops it. nestedOffsetY and lastMotionY carry state from one event of a gesture to
 * the next.
 */
package com.telvinia.theft.stick.city.pistol;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    private NestedScrollingChildHelper childHelper;
    /**
     * Reused on every move so no arrays are allocated per event; the helper writes the parent's
     * effect into them.
     */
    private final int[] offsetInWindow = new int[2];
    private final int[] consumed = new int[2];
    /**
     * Total distance the parent has shifted this view in the window during the current gesture.
     */
    private int nestedOffsetY;
    private int lastMotionY;

    public NestedScrollWebView(Context context) {
        super(context);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initChildHelper();
    }

    private void initChildHelper() {
        this.childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    public void setNestedScrollingEnabled(boolean enable) {
        this.childHelper.setNestedScrollingEnabled(enable);
    }

    public boolean isNestedScrollingEnabled() {
        return this.childHelper.isNestedScrollingEnabled();
    }

    public boolean startNestedScroll(int axes) {
        return this.childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    public void stopNestedScroll() {
        this.childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }

    public boolean hasNestedScrollingParent() {
        return this.childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
        // Moves are shifted on this copy before the WebView sees them; it is recycled on every
        // path at the end.
        MotionEvent event = MotionEvent.obtain(ev);
        int action = ev.getActionMasked();
        // Each gesture starts with no offset.
        if (action == MotionEvent.ACTION_DOWN) {
            this.nestedOffsetY = 0;
        }
        int eventY = (int) ev.getY();
        // Applies the accumulated shift to the original event, which down, up and cancel pass to
        // the WebView.
        ev.offsetLocation(0.0f, this.nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.lastMotionY = eventY;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: lastMotionY 500 and eventY 480 give 20.
                int deltaY = this.lastMotionY - eventY;
                // The parent gets the first share. consumed[1] is removed from the delta, and its
                // window shift moves the copied event and the gesture offset.
                if (dispatchNestedPreScroll(0, deltaY, this.consumed, this.offsetInWindow)) {
                    deltaY -= this.consumed[1];
                    event.offsetLocation(0.0f, this.offsetInWindow[1]);
                    this.nestedOffsetY += this.offsetInWindow[1];
                }
                int oldY = getScrollY();
                // Subtracting the window shift keeps the next delta in step with the view after
                // the parent has moved it.
                this.lastMotionY = eventY - this.offsetInWindow[1];
                // Only the top is clamped. With scrollY 30 and deltaY -50, newScrollY is 0, the
                // WebView takes -30 and dyUnconsumed -20 goes to the parent. A downward drag is
                // always reported as fully consumed.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyUnconsumed = deltaY - (newScrollY - oldY);
                if (dispatchNestedScroll(0, newScrollY - oldY, 0, dyUnconsumed, this.offsetInWindow)) {
                    this.lastMotionY -= this.offsetInWindow[1];
                    event.offsetLocation(0.0f, this.offsetInWindow[1]);
                    this.nestedOffsetY += this.offsetInWindow[1];
                }
                result = super.onTouchEvent(event);
                break;
            // Up, cancel and a second pointer going down or up all end the nested scroll.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                stopNestedScroll();
                result = super.onTouchEvent(ev);
                break;
        }
        event.recycle();
        return result;
    }
}
