// Stand-in for Tink's Aead interface as the keyset master key (obfuscated outside code).
package cipher;

import java.security.GeneralSecurityException;

public interface MasterKeyCipher {
    byte[] encrypt(byte[] plaintext, byte[] associatedData) throws GeneralSecurityException;

    byte[] decrypt(byte[] ciphertext, byte[] associatedData) throws GeneralSecurityException;
}
