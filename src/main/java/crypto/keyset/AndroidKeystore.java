/*
 * Creates and checks keys in the Android Keystore, under an alias derived from a name by KeyNames.
 * createKeyIfAbsent generates an AES key only when the alias is missing and returns whether it
 * did. createAead wraps the alias in a KeystoreAead and proves it works with a round trip before
 * returning it. Both hold the same static lock.
 */
package crypto.keyset;

import device.DeviceUtils;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Arrays;
import keyuri.KeyNames;
import random.RandomBytes;

public final class AndroidKeystore {
    public static final Object lock = new Object();

    public static boolean createKeyIfAbsent(String name) throws GeneralSecurityException {
        synchronized (lock) {
            String alias = KeyNames.toAlias(name);
            KeyStore keyStore;
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                // Loading with null parameters initialises the AndroidKeyStore provider; an
                // IOException is rethrown as GeneralSecurityException.
                keyStore.load(null);
            } catch (IOException e) {
                throw new GeneralSecurityException(e);
            }
            if (keyStore.containsAlias(alias)) {
                return false;
            }
            DeviceUtils.generateAesKey(alias);
        }
        return true;
    }

    public final KeystoreAead createAead(String name) throws GeneralSecurityException {
        try {
            KeystoreAead aead;
            synchronized (lock) {
                aead = new KeystoreAead(KeyNames.toAlias(name));
                byte[] message = RandomBytes.generate(10);
                byte[] associatedData = new byte[0];
                // Encrypts 10 random bytes with empty associated data and decrypts them again. Any
                // mismatch rejects the key.
                if (!Arrays.equals(message, aead.decrypt(aead.encrypt(message, associatedData), associatedData))) {
                    throw new KeyStoreException("cannot use Android Keystore: encryption/decryption of non-empty message and empty aad returns an incorrect result");
                }
            }
            return aead;
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
    }
}
