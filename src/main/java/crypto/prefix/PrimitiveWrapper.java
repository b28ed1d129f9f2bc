package crypto.prefix;

import Z4.b_2;

public final class PrimitiveWrapper {
   public final b_2 primitive;

   public PrimitiveWrapper(b_2 primitive, int unused) {
      this.primitive = primitive;
   }
}
