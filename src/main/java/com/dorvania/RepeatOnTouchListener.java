/*
 * Turns press-and-hold on a view into repeated clicks. ACTION_DOWN posts a runnable that first
 * fires after initialDelay and then reposts itself every interval, calling the click listener each
 * time. On ACTION_UP, a press that never repeated gives one click; both UP and CANCEL remove the
 * pending runnable. new Handler() binds to the Looper of the thread that builds the listener.
 */
package com.dorvania;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class RepeatOnTouchListener implements android.view.View.OnTouchListener {
    private int initialDelay;
    private int interval;
    private Handler handler;
    private View.OnClickListener clickListener;
    private View pressedView;
    private Runnable repeatRunnable;
    private boolean repeated;

    public RepeatOnTouchListener(int initialDelay, int interval, View.OnClickListener clickListener) {
        this.handler = new Handler();
        this.repeatRunnable = new Runnable() {
            @Override
            public void run() {
                // If the view was disabled during the hold, repeating stops and the pressed look
                // is cleared.
                if (RepeatOnTouchListener.this.pressedView.isEnabled()) {
                    RepeatOnTouchListener.this.handler.postDelayed(this, RepeatOnTouchListener.this.interval);
                    RepeatOnTouchListener.this.clickListener.onClick(RepeatOnTouchListener.this.pressedView);
                    // Tells ACTION_UP that the hold already produced clicks, so no extra click
                    // follows.
                    RepeatOnTouchListener.this.repeated = true;
                } else {
                    RepeatOnTouchListener.this.handler.removeCallbacks(RepeatOnTouchListener.this.repeatRunnable);
                    RepeatOnTouchListener.this.pressedView.setPressed(false);
                    RepeatOnTouchListener.this.pressedView = null;
                }

            }
        };
        // repeatRunnable is built before these checks. A null listener, or a negative delay or
        // interval, throws IllegalArgumentException.
        if (clickListener == null) {
            throw new IllegalArgumentException("null runnable");
        } else if (initialDelay >= 0 && interval >= 0) {
            this.initialDelay = initialDelay;
            this.interval = interval;
            this.clickListener = clickListener;
        } else {
            throw new IllegalArgumentException("negative interval");
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.repeated = false;
                // Removes any runnable left from an earlier press, so only one repeat chain is
                // ever pending.
                this.handler.removeCallbacks(this.repeatRunnable);
                this.handler.postDelayed(this.repeatRunnable, this.initialDelay);
                this.pressedView = view;
                this.pressedView.setPressed(true);
                // Consuming DOWN makes the view send the later UP and CANCEL events to this
                // listener.
                return true;
            case MotionEvent.ACTION_UP:
                // A short tap that never repeated still counts as one click.
                if (!this.repeated) {
                    this.clickListener.onClick(view);
                }
            // ACTION_UP falls through to here, so both cases stop the repeat and clear the pressed
            // state.
            case MotionEvent.ACTION_CANCEL:
                this.handler.removeCallbacks(this.repeatRunnable);
                view.setPressed(false);
                this.pressedView = null;
                return true;
            default:
                // MOVE and other actions are not consumed, so sliding off the view does not end
                // the repeat.
                return false;
        }
    }
}
