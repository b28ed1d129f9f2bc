// Stand-in for Firebase Auth's verify-assertion request (outside code): it only carries the values.
package com.google.android.gms.internal.firebase_auth_api;

public final class G0_2 {
    public final String idToken;
    public final String accessToken;
    public final String providerId;
    public final String tokenSecret;
    public final String serverAuthCode;
    public final String tenantId;
    public final String pendingToken;
    public final String rawNonce;

    public G0_2(String idToken, String accessToken, String providerId, String tokenSecret, String serverAuthCode,
            String tenantId, String pendingToken, String rawNonce) {
        this.idToken = idToken;
        this.accessToken = accessToken;
        this.providerId = providerId;
        this.tokenSecret = tokenSecret;
        this.serverAuthCode = serverAuthCode;
        this.tenantId = tenantId;
        this.pendingToken = pendingToken;
        this.rawNonce = rawNonce;
    }
}
