package app.demo;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public final class DragTouchListener implements View.OnTouchListener {
    public final BubbleOverlay bubbleOverlay;

    public DragTouchListener(BubbleOverlay bubbleOverlay) {
        this.bubbleOverlay = bubbleOverlay;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Any other masked action returns false and is not consumed.
        int actionMasked = motionEvent.getActionMasked();
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            this.bubbleOverlay.dragging = false;
            this.bubbleOverlay.touchStartX = motionEvent.getRawX();
            this.bubbleOverlay.touchStartY = motionEvent.getRawY();
            BubbleOverlay bubbleOverlay = this.bubbleOverlay;
            WindowManager.LayoutParams layoutParams = bubbleOverlay.layoutParams;
            if (layoutParams != null) {
                // Remembers the window position at touch-down; every move offsets from this point,
                // not from the last move.
                bubbleOverlay.lastX = layoutParams.x;
                bubbleOverlay.lastY = layoutParams.y;
            }
        } else if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
            // A drag ends with onDrop, also when cancelled; a plain tap that is lifted, not
            // cancelled, calls onTap, unless the bubble is highlighted.
            if (this.bubbleOverlay.dragging) {
                this.bubbleOverlay.onDrop.invoke(this.bubbleOverlay.isOverTarget(this.bubbleOverlay.getBoundsOnScreen()));
            } else if (actionMasked == MotionEvent.ACTION_UP && !this.bubbleOverlay.highlighted) {
                this.bubbleOverlay.onTap.invoke();
            }
        } else if (actionMasked == MotionEvent.ACTION_MOVE) {
            float deltaX = motionEvent.getRawX() - this.bubbleOverlay.touchStartX;
            float deltaY = motionEvent.getRawY() - this.bubbleOverlay.touchStartY;
            // A move counts as a drag only beyond 10 raw pixels on either axis; onDragStart fires
            // once, on the move that crosses it.
            if (!this.bubbleOverlay.dragging && (Math.abs(deltaX) > 10.0f || Math.abs(deltaY) > 10.0f)) {
                this.bubbleOverlay.dragging = true;
                this.bubbleOverlay.onDragStart.invoke();
            }
            if (this.bubbleOverlay.dragging) {
                WindowManager.LayoutParams layoutParams = this.bubbleOverlay.layoutParams;
                // With no layout params the move is consumed but the window stays put.
                if (layoutParams == null) {
                    return true;
                }
                // Deltas are truncated: from lastX 100, a move of 25.7 places the window at x 125.
                layoutParams.x = this.bubbleOverlay.lastX + ((int) deltaX);
                layoutParams.y = this.bubbleOverlay.lastY + ((int) deltaY);
                this.bubbleOverlay.wm.updateViewLayout(this.bubbleOverlay.view, layoutParams);
                this.bubbleOverlay.onDrag.invoke(this.bubbleOverlay.isOverTarget(this.bubbleOverlay.getBoundsOnScreen()));
            }
        } else {
            return false;
        }
        return true;
    }
}
