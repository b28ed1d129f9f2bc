// Stand-in for the Google Mobile Ads SDK's AdError (outside code, not served on Maven Central).
package ads;

public final class AdError {
    /** The error's message. */
    public final String b;

    public AdError(String message) {
        this.b = message;
    }
}
