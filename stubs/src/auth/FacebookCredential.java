// Stand-in for Firebase Auth's Facebook credential (outside code).
package auth;

public class FacebookCredential extends ProviderCredential {
    public final String accessToken;

    public FacebookCredential(String accessToken) {
        this.accessToken = accessToken;
    }
}
