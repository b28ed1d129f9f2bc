package crypto.prefix;

import Z4.b_2;

import i5.u_2;

import java.security.GeneralSecurityException;

public final class KeysetAead implements b_2 {
   public final PrimitiveWrapper primitiveWrapper;
   public final u_2 entryProvider;

   public KeysetAead(PrimitiveWrapper primitiveWrapper, u_2 entryProvider) {
      this.primitiveWrapper = primitiveWrapper;
      this.entryProvider = entryProvider;
   }

   @Override
   public final byte[] a(byte[] plaintext, byte[] associatedData) throws GeneralSecurityException {
      b_2 primitive = this.primitiveWrapper.primitive;
      byte[] output = primitive.a(plaintext, associatedData);
      int ciphertextSize = plaintext.length;
      return output;
   }

   @Override
   public final byte[] b(byte[] ciphertext, byte[] associatedData) throws GeneralSecurityException {
      Iterable<PrimitiveWrapper> hits = (Iterable<PrimitiveWrapper>) this.entryProvider.a(ciphertext);

      for (PrimitiveWrapper entry : hits) {
         try {
            b_2 aead = entry.primitive;
            return aead.b(ciphertext, associatedData);
         } catch (GeneralSecurityException e) {
            // this entry didn't work; try the next
         }
      }

      throw new GeneralSecurityException("decryption failed");
   }
}
