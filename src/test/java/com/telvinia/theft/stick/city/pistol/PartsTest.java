/*
 * Exercises small view and receiver classes on real Android graphics. It covers the audio
 * receiver's handling of the awaited item, nested scrolling from the web view to its scroll
 * parent, the inset painting of the scrim layouts, and the texture probes. Each test builds its
 * own activity. The audio and probe tests share static fields with the app and set them before
 * acting.
 */
package com.telvinia.theft.stick.city.pistol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.os.SystemClock;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode gives real bitmaps, canvases and render nodes, so the tests can read pixel
 * values and texture limits.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartsTest {

    @Test
    public void audioReceiverTakesThePausedItemOnceWhileAwaited() {
        Context context = Robolectric.setupActivity(Activity.class);
        InterstitialHelperBase.AudioServiceReceiver receiver = new InterstitialHelperBase.AudioServiceReceiver();
        AudioItem held = new AudioItem();
        Intent paused = new Intent("").putExtra("", AudioStatus.PlaybackState.Paused.name());
        Intent playing = new Intent("").putExtra("", AudioStatus.PlaybackState.Playing.name());

        // Shared static state: the receiver takes an item only while awaitingItem is set.
        InterstitialHelperBase.currentItem = held;
        InterstitialHelperBase.awaitingItem = true;
        // A playing report leaves the held item in place.
        receiver.onReceive(context, playing);
        assertSame(held, InterstitialHelperBase.currentItem);
        // The item and the state share one extra name here, so the item taken is the empty one.
        receiver.onReceive(context, paused);
        assertNull(InterstitialHelperBase.currentItem);
        assertFalse(InterstitialHelperBase.awaitingItem);
        // With awaitingItem now cleared, a further paused report changes nothing.
        InterstitialHelperBase.currentItem = held;
        receiver.onReceive(context, paused);
        assertSame(held, InterstitialHelperBase.currentItem);
    }

    @Test
    public void nestedScrollWebViewOffersADragToItsParentBeforeAndAfterScrolling() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final int[] offered = new int[2];
        NestedScrollView parent = new NestedScrollView(activity) {
            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {
                offered[0] += dy;
                super.onNestedPreScroll(target, dx, dy, consumed, type);
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
                offered[1] += dyConsumed;
                super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
            }
        };
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        NestedScrollWebView webView = new NestedScrollWebView(activity);
        content.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 500));
        content.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2000));
        parent.addView(content);
        // The parent is 1000 high over 2500 of content, with the web view taking the top 500.
        activity.setContentView(parent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1000));
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 400, 1000);
        // Scrolled to 300, so the parent can still move up by 100.
        parent.scrollTo(0, 300);

        // The finger moves down by 100 with the page at its top: the parent is offered the whole
        // drag first, then scrolls by what the page could not take, and is told the page took none.
        touch(webView, MotionEvent.ACTION_DOWN, 200);
        assertTrue(webView.hasNestedScrollingParent());
        touch(webView, MotionEvent.ACTION_MOVE, 300);
        // dy is the previous y minus the new one: 200 - 300 = -100.
        assertEquals(-100, offered[0]);
        assertEquals(0, offered[1]);
        // 300 - 100 = 200, so the parent took the whole drag that the page left.
        assertEquals(200, parent.getScrollY());
        touch(webView, MotionEvent.ACTION_UP, 300);
        assertFalse(webView.hasNestedScrollingParent());
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Sent straight to onTouchEvent, skipping dispatch and interception, always at x 100.
        view.onTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
    }

    @Test
    public void scrimLayoutsPaintTheirForegroundOverTheInsets() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // An opaque blue scrim colour, the same for all three layout types.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff0000ff").build();
        for (Class<? extends ViewGroup> type : new Class[] {ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class}) {
            ViewGroup layout = type.getConstructor(Context.class, AttributeSet.class).newInstance(activity, attrs);
            // The insets are left 5, top 10, right 0 and bottom 20, on a layout 100 by 100.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(5, 10, 0, 20)).build());
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 100);
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));

            // View groups default to not drawing themselves, so the scrim needs this flag cleared.
            assertFalse(layout.willNotDraw());
            // y 5 lies in the top band, 0 to 10. y 90 lies in the bottom band, 80 to 100. x 2 lies
            // in the left band, 0 to 5.
            assertEquals(Color.BLUE, bitmap.getPixel(50, 5));
            assertEquals(Color.BLUE, bitmap.getPixel(50, 90));
            assertEquals(Color.BLUE, bitmap.getPixel(2, 50));
            // The centre stays clear, and so does x 98, because the right inset is zero.
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(98, 50));
        }
    }

    @Test
    public void textureProbesRecordTheLimitsOfAHardwareCanvas() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout parent = new FrameLayout(activity);
        MaxTextureSizeView view = new MaxTextureSizeView(activity, null);
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // Attached so the test can see the probe detach itself after drawing.
        parent.addView(view);
        RenderNode node = new RenderNode("probe");
        // A recording canvas is hardware accelerated, unlike a bitmap canvas, so it reports the
        // real limits.
        RecordingCanvas canvas = node.beginRecording(10, 10);

        // Reset, so a matching value afterwards proves that this draw wrote it.
        TextureLimits.maxWidth = 0;
        view.draw(canvas);
        assertEquals(canvas.getMaximumBitmapWidth(), TextureLimits.maxWidth);
        assertEquals(canvas.getMaximumBitmapHeight(), TextureLimits.maxHeight);
        assertTrue(TextureLimits.maxWidth > 0);
        // The view removed itself from its parent once it had the limits.
        assertEquals(0, parent.getChildCount());

        TextureLimits.maxWidth = 0;
        layout.draw(canvas);
        // Recording ends only after both probes have drawn on the same canvas.
        node.endRecording();
        assertEquals(canvas.getMaximumBitmapWidth(), TextureLimits.maxWidth);
        // After probing, the layout stops drawing itself.
        assertTrue(layout.willNotDraw());
    }
}
