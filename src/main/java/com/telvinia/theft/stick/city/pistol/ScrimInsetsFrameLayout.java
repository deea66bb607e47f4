/*
 * Paints a scrim drawable over the system window insets, above a FrameLayout's children.
 * fitSystemWindows records the insets and turns drawing on when a drawable exists. draw then fills
 * four bands after the children: full-width top and bottom strips, and left and right strips
 * between them. The drawable comes from the insetForeground attribute and is hooked to the view
 * only while it is attached.
 */
package com.telvinia.theft.stick.city.pistol;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private OnInsetsCallback insetsCallback;
    private Drawable scrimDrawable;
    private Rect insets;

    public interface OnInsetsCallback {
    }

    private Rect tempBounds = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array != null) {
            this.scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            array.recycle();
            // Drawing stays off until fitSystemWindows supplies insets.
            setWillNotDraw(true);
        }
    }

    public void draw(Canvas canvas) {
        // Drawing the children first puts the scrim on top of them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (!(this.insets == null || this.scrimDrawable == null)) {
            int saveCount = canvas.save();
            // Cancels the scroll offset, so the bands stay on the visible edges when the content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());
            // A 1080 by 1920 view with a top inset of 63 and a bottom inset of 126 gets a top band
            // from 0,0 to 1080,63 and a bottom band from y 1794 to 1920; zero side insets give
            // empty side bands.
            this.tempBounds.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.tempBounds);
            this.scrimDrawable.draw(canvas);
            this.tempBounds.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.tempBounds);
            this.scrimDrawable.draw(canvas);
            this.tempBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.tempBounds);
            this.scrimDrawable.draw(canvas);
            this.tempBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.tempBounds);
            this.scrimDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    protected boolean fitSystemWindows(Rect insets) {
        // Keeps a separate copy, so later changes to the argument's object do not move the bands.
        this.insets = new Rect(insets);
        setWillNotDraw(this.scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so child views do not also apply them.
        return true;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrimDrawable != null) {
            // The callback lets an animated or changing drawable invalidate this view; it is
            // cleared on detach so the drawable no longer points at a detached view.
            this.scrimDrawable.setCallback(this);
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }
}
