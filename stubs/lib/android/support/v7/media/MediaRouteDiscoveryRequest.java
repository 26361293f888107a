/*
 * Stand-in for android.support.v7.media.MediaRouteDiscoveryRequest of the Android Support Library
 * (mediarouter-v7), which Maven Central does not serve: what the router asks of its providers,
 * the categories of routes wanted and whether to scan actively.
 */
package android.support.v7.media;

public final class MediaRouteDiscoveryRequest {
    private final MediaRouteSelector mSelector;
    private final boolean mActiveScan;

    public MediaRouteDiscoveryRequest(MediaRouteSelector selector, boolean activeScan) {
        if (selector == null)
            throw new IllegalArgumentException("selector must not be null");
        mSelector = selector;
        mActiveScan = activeScan;
    }

    public MediaRouteSelector getSelector() {
        return mSelector;
    }

    public boolean isActiveScan() {
        return mActiveScan;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MediaRouteDiscoveryRequest))
            return false;
        MediaRouteDiscoveryRequest other = (MediaRouteDiscoveryRequest) o;
        return mSelector.equals(other.mSelector) && mActiveScan == other.mActiveScan;
    }

    @Override
    public int hashCode() {
        return mSelector.hashCode() ^ (mActiveScan ? 1 : 0);
    }

    @Override
    public String toString() {
        return "DiscoveryRequest{ selector=" + mSelector + ", activeScan=" + mActiveScan + " }";
    }
}
