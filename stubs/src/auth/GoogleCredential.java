// Stand-in for Firebase Auth's Google credential (outside code).
package auth;

public class GoogleCredential extends ProviderCredential {
    public final String idToken;
    public final String accessToken;

    public GoogleCredential(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }
}
