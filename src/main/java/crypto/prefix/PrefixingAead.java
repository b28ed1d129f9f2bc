/*
 * Wraps an Aead so that, for any prefix type except RAW, each ciphertext starts with the given
 * prefix bytes. Decryption checks and strips that prefix before handing the rest to the inner
 * primitive. RAW passes data straight through in both directions.
 */
package crypto.prefix;

import com.google.crypto.tink.Aead;

import com.google.crypto.tink.internal.Util;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.subtle.Bytes;

public final class PrefixingAead implements Aead {
   public final Aead primitive;
   public final OutputPrefixType prefixType;
   public final byte[] prefix;

   public PrefixingAead(Aead primitive, OutputPrefixType prefixType, byte[] prefix) {
      this.primitive = primitive;
      this.prefixType = prefixType;
      this.prefix = prefix;
   }

   @Override
   public final byte[] encrypt(byte[] plaintext, byte[] associatedData) throws GeneralSecurityException {
      // Non-RAW output is the prefix followed by the inner ciphertext, so it is prefix.length
      // bytes longer.
      return this.prefixType == OutputPrefixType.RAW
         ? this.primitive.encrypt(plaintext, associatedData)
         : Bytes.concat(this.prefix, this.primitive.encrypt(plaintext, associatedData));
   }

   @Override
   public final byte[] decrypt(byte[] ciphertext, byte[] associatedData) throws GeneralSecurityException {
      if (this.prefixType == OutputPrefixType.RAW) {
         return this.primitive.decrypt(ciphertext, associatedData);
      } else if (!Util.isPrefix(this.prefix, ciphertext)) {
         throw new GeneralSecurityException("wrong prefix");
      } else {
         // Strips a fixed 5 bytes rather than prefix.length, which assumes a five-byte prefix; for
         // example, 45 input bytes leave 40 for the inner primitive.
         byte[] ctNoPrefix = Arrays.copyOfRange(ciphertext, 5, ciphertext.length);
         return this.primitive.decrypt(ctNoPrefix, associatedData);
      }
   }
}
