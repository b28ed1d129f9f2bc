/*
 * Holds a single Aead primitive, which KeysetAead reads for both encryption and decryption.
 */
package crypto.prefix;

import com.google.crypto.tink.Aead;

public final class PrimitiveWrapper {
   public final Aead primitive;

   public PrimitiveWrapper(Aead primitive, int unused) {
      this.primitive = primitive;
   }
}
