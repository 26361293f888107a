/*
 * Keeps one pending undo token and one hide timer per bar. A show stores the token and restarts
 * the timer. A hide clears both and fades or snaps the bar out. The undo button and the timer both
 * run the hide first, and only then call their listener.
 */
package com.ralreria.gallerynext.common;

import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.ralreria.gallerynext.R;

/**
 * Shows a message with an undo button over the undobar views. Undo hands the token back to the
 * UndoListener; if the bar is left alone it hides after undobar_hide_delay and reports the
 * time-out.
 */
public class UndoBarController {

    public interface UndoListener {
        void onUndo(Parcelable token);
    }

    public interface UndoBarTimedOutListener {
        void onUndoBarTimedOut();
    }

    private final View mBarView;
    private final TextView mMessageView;
    private final UndoListener mUndoListener;
    private final UndoBarTimedOutListener mTimedOutListener;
    /**
     * new Handler() binds to the looper of the constructing thread, so the controller has to be
     * built on a thread that has one, such as the main thread.
     */
    private final Handler mHideHandler = new Handler();
    private Parcelable mUndoToken;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            // The bar is hidden, and its token dropped, before the time-out is reported.
            hideUndoBar(false);
            mTimedOutListener.onUndoBarTimedOut();
        }
    };

    public UndoBarController(View undoBarView, UndoListener undoListener,
            UndoBarTimedOutListener timedOutListener) {
        mBarView = undoBarView;
        mUndoListener = undoListener;
        mTimedOutListener = timedOutListener;
        mMessageView = (TextView) mBarView.findViewById(R.id.undobar_message);
        mBarView.findViewById(R.id.undobar_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The token is read first, because hideUndoBar nulls mUndoToken; without this copy
                // onUndo would get null.
                Parcelable token = mUndoToken;
                hideUndoBar(false);
                mUndoListener.onUndo(token);
            }
        });
        // The bar starts gone at alpha 0, so the first animated show fades in from nothing.
        hideUndoBar(true);
    }

    public void showUndoBar(boolean immediate, CharSequence message, Parcelable undoToken) {
        mUndoToken = undoToken;
        mMessageView.setText(message);
        // Removing before posting restarts the timer, so only one time-out is ever pending, and it
        // counts from the latest show.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable,
                mBarView.getResources().getInteger(R.integer.undobar_hide_delay));
        // Cancelling drops a running fade-out, whose end action would otherwise set the bar GONE
        // after this show.
        mBarView.animate().cancel();
        mBarView.setVisibility(View.VISIBLE);
        if (immediate) {
            mBarView.setAlpha(1);
        } else {
            mBarView.animate().alpha(1);
        }
    }

    public void hideUndoBar(boolean immediate) {
        // Cancels the pending time-out, so onUndoBarTimedOut is not reported after an undo or an
        // explicit hide.
        mHideHandler.removeCallbacks(mHideRunnable);
        mUndoToken = null;
        mBarView.animate().cancel();
        if (immediate) {
            mBarView.setVisibility(View.GONE);
            mBarView.setAlpha(0);
        } else {
            mBarView.animate().alpha(0).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mBarView.setVisibility(View.GONE);
                }
            });
        }
    }
}
