// Stand-in for Tink's Aead interface (obfuscated outside code): a = encrypt, b = decrypt.
package Z4;

import java.security.GeneralSecurityException;

public interface b_2 {
    byte[] a(byte[] plaintext, byte[] associatedData) throws GeneralSecurityException;

    byte[] b(byte[] ciphertext, byte[] associatedData) throws GeneralSecurityException;
}
