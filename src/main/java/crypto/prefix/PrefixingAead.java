package crypto.prefix;

import Z4.b_2;

import i5.H;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import n5.OutputPrefixType;

public final class PrefixingAead implements b_2 {
   public final b_2 primitive;
   public final OutputPrefixType prefixType;
   public final byte[] prefix;

   public PrefixingAead(b_2 primitive, OutputPrefixType prefixType, byte[] prefix) {
      this.primitive = primitive;
      this.prefixType = prefixType;
      this.prefix = prefix;
   }

   @Override
   public final byte[] a(byte[] plaintext, byte[] associatedData) throws GeneralSecurityException {
      return this.prefixType == OutputPrefixType.RAW
         ? this.primitive.a(plaintext, associatedData)
         : a.a_2.f(this.prefix, this.primitive.a(plaintext, associatedData));
   }

   @Override
   public final byte[] b(byte[] ciphertext, byte[] associatedData) throws GeneralSecurityException {
      if (this.prefixType == OutputPrefixType.RAW) {
         return this.primitive.b(ciphertext, associatedData);
      } else if (!H.b(this.prefix, ciphertext)) {
         throw new GeneralSecurityException("wrong prefix");
      } else {
         byte[] ctNoPrefix = Arrays.copyOfRange(ciphertext, 5, ciphertext.length);
         return this.primitive.b(ctNoPrefix, associatedData);
      }
   }
}
