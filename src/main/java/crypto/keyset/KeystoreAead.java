package crypto.keyset;

import cipher.MasterKeyCipher;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES/GCM with a key kept in the AndroidKeyStore. A ciphertext is the 12-byte IV followed by the
 * GCM output (with its 128-bit tag). It also serves as the master key of an encrypted keyset.
 */
public final class KeystoreAead implements MasterKeyCipher {
    private static final int IV_SIZE = 12;
    private static final int TAG_BITS = 128;

    private final SecretKey key;

    public KeystoreAead(String alias) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key entry = keyStore.getKey(alias, null);
        if (!(entry instanceof SecretKey)) {
            throw new InvalidKeyException("no AES key in the Android Keystore under alias " + alias);
        }
        this.key = (SecretKey) entry;
    }

    @Override
    public byte[] encrypt(byte[] plaintext, byte[] associatedData) throws GeneralSecurityException {
        // Keystore keys refuse a caller-chosen IV, so the cipher picks it and it is stored in front.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(associatedData);
        byte[] iv = cipher.getIV();
        if (iv == null || iv.length != IV_SIZE) {
            throw new GeneralSecurityException("unexpected IV from the cipher");
        }
        byte[] sealed = cipher.doFinal(plaintext);
        return ByteBuffer.allocate(IV_SIZE + sealed.length).put(iv).put(sealed).array();
    }

    @Override
    public byte[] decrypt(byte[] ciphertext, byte[] associatedData) throws GeneralSecurityException {
        if (ciphertext.length < IV_SIZE + TAG_BITS / 8) {
            throw new GeneralSecurityException("ciphertext too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, ciphertext, 0, IV_SIZE));
        cipher.updateAAD(associatedData);
        return cipher.doFinal(ciphertext, IV_SIZE, ciphertext.length - IV_SIZE);
    }
}
