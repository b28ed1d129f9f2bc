package com.lorvaren.jsd.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import app.demo.BubbleOverlay;
import com.lorvaren.jsd.AppHarness;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import shadows.DeviceProjection;

/** The user's part in demo mode for the run driver and the tests: taps on overlays, the consent answer. */
public final class DemoDriverSupport {
    private DemoDriverSupport() {
    }

    /**
     * Taps the bubble ("bubble") or the overlay view showing exactly that text, waiting for it as
     * {@link #waitFor} does, then delivers.
     */
    public static void tap(AppHarness h, String what) {
        h.deliver();
        if (what.equals("bubble")) {
            BubbleOverlay bubble = bubble(h);
            float x = bubble.getBoundsOnScreen().width() * 0.3f;
            float y = bubble.getBoundsOnScreen().height() * 0.7f;
            touch(bubble.view, MotionEvent.ACTION_DOWN, x, y);
            touch(bubble.view, MotionEvent.ACTION_UP, x, y);
        } else {
            waitFor(h, what).performClick();
        }
        h.deliver();
    }

    /** Lets time pass, up to a minute of real time for the export's threads, until TEXT shows on an overlay. */
    public static View waitFor(AppHarness h, String text) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            View view = find(text);
            if (view != null) {
                return view;
            }
            h.idle(20);
        }
        throw new IllegalStateException("no overlay view shows \"" + text + "\"");
    }

    /** Answers the pending screen-capture consent; allowing hands over a projection grant. */
    public static void consent(AppHarness h, boolean allow) {
        h.deliver();
        MediaProjectionPermissionActivity activity = h.activity(MediaProjectionPermissionActivity.class);
        if (activity == null) {
            throw new IllegalStateException("no screen-capture consent is pending");
        }
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(request, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                allow ? DeviceProjection.consentData() : null);
        h.deliver();
    }

    static BubbleOverlay bubble(AppHarness h) {
        DemoModeService service = h.service(DemoModeService.class);
        if (service == null || service.bubbleOverlay == null) {
            throw new IllegalStateException("no bubble is shown");
        }
        return service.bubbleOverlay;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The topmost shown overlay view whose text is exactly TEXT, or null. */
    static View find(String text) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> roots = Shadow.<ShadowWindowManagerImpl>extract(wm).getViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
