/*
 * Stand-in for android.support.v7.media.MediaItemStatus of the Android Support Library
 * (mediarouter-v7), which Maven Central does not serve: only the members GalleryNext calls. The
 * status travels as a Bundle with the library's keys ("timestamp", "playbackState",
 * "contentPosition", "contentDuration").
 */
package android.support.v7.media;

import android.os.Bundle;
import android.os.SystemClock;

public final class MediaItemStatus {
    public static final int PLAYBACK_STATE_PENDING = 0;
    public static final int PLAYBACK_STATE_PLAYING = 1;
    public static final int PLAYBACK_STATE_PAUSED = 2;
    public static final int PLAYBACK_STATE_BUFFERING = 3;
    public static final int PLAYBACK_STATE_FINISHED = 4;
    public static final int PLAYBACK_STATE_CANCELED = 5;
    public static final int PLAYBACK_STATE_INVALIDATED = 6;
    public static final int PLAYBACK_STATE_ERROR = 7;

    static final String KEY_TIMESTAMP = "timestamp";
    static final String KEY_PLAYBACK_STATE = "playbackState";
    static final String KEY_CONTENT_POSITION = "contentPosition";
    static final String KEY_CONTENT_DURATION = "contentDuration";

    private final Bundle mBundle;

    private MediaItemStatus(Bundle bundle) {
        mBundle = bundle;
    }

    /**
     * Returns the status as a bundle; the caller gets the status's own bundle.
     */
    public Bundle asBundle() {
        return mBundle;
    }

    @Override
    public String toString() {
        return "MediaItemStatus{ playbackState=" + mBundle.getInt(KEY_PLAYBACK_STATE)
                + ", contentPosition=" + mBundle.getLong(KEY_CONTENT_POSITION, -1)
                + ", contentDuration=" + mBundle.getLong(KEY_CONTENT_DURATION, -1) + " }";
    }

    public static final class Builder {
        private final Bundle mBundle;

        /**
         * The timestamp is the time of creation (SystemClock.elapsedRealtime()).
         */
        public Builder(int playbackState) {
            mBundle = new Bundle();
            mBundle.putLong(KEY_TIMESTAMP, SystemClock.elapsedRealtime());
            setPlaybackState(playbackState);
        }

        public Builder setPlaybackState(int playbackState) {
            mBundle.putInt(KEY_PLAYBACK_STATE, playbackState);
            return this;
        }

        public Builder setContentPosition(long positionMilliseconds) {
            mBundle.putLong(KEY_CONTENT_POSITION, positionMilliseconds);
            return this;
        }

        public Builder setContentDuration(long durationMilliseconds) {
            mBundle.putLong(KEY_CONTENT_DURATION, durationMilliseconds);
            return this;
        }

        public MediaItemStatus build() {
            return new MediaItemStatus(new Bundle(mBundle));
        }
    }
}
