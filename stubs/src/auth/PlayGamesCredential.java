// Stand-in for Firebase Auth's Play Games credential (outside code).
package auth;

public class PlayGamesCredential extends ProviderCredential {
    public final String serverAuthCode;

    public PlayGamesCredential(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }
}
