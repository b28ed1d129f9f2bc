// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback (outside code, not served on Maven Central).
package ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
