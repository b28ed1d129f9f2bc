/*
 * Combines several AEAD primitives. Encryption always uses the single primitive in
 * primitiveWrapper. Decryption asks entryProvider.a for candidate entries given the ciphertext,
 * returns the first plaintext any of them produces, and fails only when none succeeds.
 */
package crypto.prefix;

import com.google.crypto.tink.Aead;

import i5.u_2;

import java.security.GeneralSecurityException;

public final class KeysetAead implements Aead {
   public final PrimitiveWrapper primitiveWrapper;
   public final u_2 entryProvider;

   public KeysetAead(PrimitiveWrapper primitiveWrapper, u_2 entryProvider) {
      this.primitiveWrapper = primitiveWrapper;
      this.entryProvider = entryProvider;
   }

   @Override
   public final byte[] encrypt(byte[] plaintext, byte[] associatedData) throws GeneralSecurityException {
      return this.primitiveWrapper.primitive.encrypt(plaintext, associatedData);
   }

   @Override
   public final byte[] decrypt(byte[] ciphertext, byte[] associatedData) throws GeneralSecurityException {
      // Entries are tried in the order returned, and a failure from one is swallowed so the next
      // can try.
      Iterable<PrimitiveWrapper> hits = (Iterable<PrimitiveWrapper>) this.entryProvider.a(ciphertext);

      for (PrimitiveWrapper entry : hits) {
         try {
            return entry.primitive.decrypt(ciphertext, associatedData);
         } catch (GeneralSecurityException e) {
            // this entry didn't work; try the next
         }
      }

      // Reached when no entries came back or every entry failed, and it reports no individual
      // entry's error.
      throw new GeneralSecurityException("decryption failed");
   }
}
