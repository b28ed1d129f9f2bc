// Stand-in for the Google Mobile Ads ad-view helper (outside code).
package adsview;

import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

public final class AdViewInspector {
    private AdViewInspector() {
    }

    /** The kind of the nearest scrolling ancestor: 1 vertical, 2 horizontal, 3 list; 0 for none. */
    public static int getScrollViewType(View view) {
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof ScrollView) {
                return 1;
            }
            if (parent instanceof HorizontalScrollView) {
                return 2;
            }
            if (parent instanceof AbsListView) {
                return 3;
            }
        }
        return 0;
    }

    /** True when the view's window is flagged to show over the lock screen. */
    public static boolean canShowOnLockScreen(View view) {
        Object params = view.getRootView().getLayoutParams();
        return params instanceof WindowManager.LayoutParams
                && (((WindowManager.LayoutParams) params).flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0;
    }
}
