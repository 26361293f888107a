package com.ralreria.gallerynext.movie;

import android.view.View;

/**
 * The player drives this overlay through the show* and setTimes calls and gets user actions back
 * through Listener. All times passed either way are in milliseconds, and onSeekEnd also reports
 * the trim start and end points.
 */
public interface ControllerOverlay {
    /**
     * Receives user actions and visibility changes of the controller overlay.
     */
    public interface Listener {
        // Called when the ControllerOverlay is committed to hide
        void onHidden();

        /**
         * OnShown when the controller overlay is not hidden.
         */
        void onShown();

        // Called when the user touched the Play/Pause button.
        void onPlayPause();

        // Called when a seek operation has started.
        void onSeekStart();

        // Called when a seek operation is in progress and the trickplay view
        // should be updated.
        // @param time -- The new time, in milliseconds
        void onSeekMove(int time);

        // Called when a seek operation has ended.
        // @param time -- The new time, in milliseconds
        // @param start -- The start point, in milliseconds
        // @param end -- The end point, in milliseconds
        void onSeekEnd(int time, int start, int end);

        // Called when the ControllerOverlay's "replay" button is clicked. This
        // is for activity to send a replay intent to the player
        void onReplay();
    }

    // Indicates the player is Loading. It is here mostly because the poster
    // needs to know about the Loading state to provide the right UI feedback
    void showLoading();

    // Indicates the player is Error.
    // TODO: Controller should not depend on details about error playing things.
    void showErrorMessage(String message);

    // Indicate the player has ended the play back.
    void showEnded();

    // Sets the playback listener.
    void setListener(Listener listener);

    // Indicate the player is now playing, so the UI can prepare to show a pause
    // button.
    void showPlaying();

    // Indicate the player is now paused, so the UI can prepare to show a play
    // button.
    void showPaused();

    /*
     * @param visible {@code true} if refplay button can be visible
     */
    public void setCanReplay(boolean visible);

    // Set the current times in milliseconds.
    void setTimes(int currentTime, int totalTime, int trimStartTime,
            int trimEndTime);

    /**
     * Returns the root view of the overlay, for the caller to place in its own layout.
     */
    public View getView();

    // Shows the ControllerOverlay and the progress.
    void show();
}
