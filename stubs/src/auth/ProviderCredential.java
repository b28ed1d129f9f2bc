// Stand-in for Firebase Auth's sign-in credential base type (outside code).
package auth;

public abstract class ProviderCredential {
}
