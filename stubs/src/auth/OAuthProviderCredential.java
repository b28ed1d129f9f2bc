// Stand-in for Firebase Auth's generic OAuth credential (outside code).
package auth;

import com.google.android.gms.internal.firebase_auth_api.G0_2;

public class OAuthProviderCredential extends ProviderCredential {
    public final G0_2 cachedCredential;
    public final String providerId;
    public final String idToken;
    public final String accessToken;
    public final String secret;
    public final String pendingToken;
    public final String rawNonce;

    public OAuthProviderCredential(G0_2 cachedCredential, String providerId, String idToken, String accessToken,
            String secret, String pendingToken, String rawNonce) {
        this.cachedCredential = cachedCredential;
        this.providerId = providerId;
        this.idToken = idToken;
        this.accessToken = accessToken;
        this.secret = secret;
        this.pendingToken = pendingToken;
        this.rawNonce = rawNonce;
    }
}
