// Stand-in for Firebase Auth's Twitter credential (outside code).
package auth;

public class TwitterCredential extends ProviderCredential {
    public final String token;
    public final String secret;

    public TwitterCredential(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
