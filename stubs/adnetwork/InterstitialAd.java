/*
 * Stand-in for the ad network's interstitial, which cannot be had here: it loads at once and, when
 * shown, shows nothing and reports that it completed and then closed.
 */
package adnetwork;

public class InterstitialAd {

    public interface Listener {
        void onCompleted();

        void onClosed();
    }

    private final Listener listener;
    private boolean loaded;

    public InterstitialAd(Listener listener) {
        this.listener = listener;
    }

    public void load() {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        listener.onCompleted();
        listener.onClosed();
    }
}
