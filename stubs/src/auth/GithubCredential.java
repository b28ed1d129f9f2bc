// Stand-in for Firebase Auth's GitHub credential (outside code).
package auth;

public class GithubCredential extends ProviderCredential {
    public final String token;

    public GithubCredential(String token) {
        this.token = token;
    }
}
