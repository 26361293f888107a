package com.ralreria.gallerynext.common;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.AbsListView;

/**
 * Auto hide and show the action bar as the user
 * flings through the view
 */
public class ActionBarAutoHide implements View.OnTouchListener {

    private static final int MIN_FLING_VELOCITY = 1000;
    private static final int MIN_TOUCH_SLOP = 200;
    private final ActionBar mActionBar;
    private VelocityTracker mVelocityTracker;
    private float mStartY;

    public ActionBarAutoHide(Activity activity) {
        mActionBar = activity.getActionBar();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // One tracker per instance, reused across gestures and cleared on every ACTION_DOWN.
        mVelocityTracker = VelocityTracker.obtain();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mVelocityTracker.clear();
                mVelocityTracker.addMovement(event);
                mStartY = event.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                mVelocityTracker.addMovement(event);
                // A units value of 1000 gives velocity in pixels per second; the constant also
                // serves as the unit.
                mVelocityTracker.computeCurrentVelocity(MIN_FLING_VELOCITY);

                // Requires v to be an AbsListView. While it has no child, or its first child sits
                // at the top, the bar always stays shown.
                if (((AbsListView)v).getChildCount() == 0 || ((AbsListView)v).getChildAt(0).getTop() == 0) {
                    mActionBar.show();
                    return false;
                }

                float velocity = mVelocityTracker.getYVelocity();
                float distance = Math.abs(mStartY - event.getY());

                // Only check delta when scrolling up.  Otherwise, just use flinging velocity.
                if ((velocity > 0 && distance >= MIN_TOUCH_SLOP)
                        || Math.abs(velocity) > MIN_FLING_VELOCITY) {
                    // Negative velocity hides the bar and positive velocity shows it.
                    if (velocity < 0) {
                        mActionBar.hide();
                    } else {
                        mActionBar.show();
                    }
                }
                break;
            }
        }
        // Always returns false, so the list still receives and handles every touch.
        return false;
    }
}
