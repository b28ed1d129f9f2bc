package crypto.prefix;

import b5.f_2;

import i5.H;
import i5.q_2;
import i5.s_2;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import n5.OutputPrefixType;

public abstract class OutputPrefixRegistry {

   public static final s_2 aesSivKeyManager;
   public static final q_2 aesSivTypeManager;
   public static final i5.d_2 aesSivVariantManager;
   public static final i5.b_2 aesSivTemplateManager;
   public static final Map variantToPrefixType;
   public static final Map prefixTypeToVariant;

   static {
      // Type URL of AES-SIV keys
      p5.a_2 typeUrl = H.c("type.googleapis.com/google.crypto.tink.AesSivKey");
      aesSivKeyManager = new s_2(f5.d_2.class, new f_2(22));
      aesSivTypeManager = new q_2(typeUrl, new f_2(23));
      aesSivVariantManager = new i5.d_2(f5.a_2.class, new f_2(24));
      aesSivTemplateManager = new i5.b_2(typeUrl, new f_2(25));
   }

   static {
      Map m = new HashMap<>();
      m.put(f5.c_2.d, OutputPrefixType.RAW);
      m.put(f5.c_2.b, OutputPrefixType.TINK);
      m.put(f5.c_2.c, OutputPrefixType.CRUNCHY);
      variantToPrefixType = Collections.unmodifiableMap(m);

      EnumMap reverse = new EnumMap<>(OutputPrefixType.class);
      reverse.put(OutputPrefixType.RAW, f5.c_2.d);
      reverse.put(OutputPrefixType.TINK, f5.c_2.b);
      reverse.put(OutputPrefixType.CRUNCHY, f5.c_2.c);
      reverse.put(OutputPrefixType.LEGACY, f5.c_2.c);
      prefixTypeToVariant = Collections.unmodifiableMap(reverse);
   }

   public static OutputPrefixType variantToPrefixType(f5.c_2 variant) throws GeneralSecurityException {
      if (variantToPrefixType.containsKey(variant)) {
         return (OutputPrefixType)variantToPrefixType.get(variant);
      } else {
         throw new GeneralSecurityException("Unable to serialize variant: " + variant);
      }
   }

   public static f5.c_2 prefixTypeToVariant(OutputPrefixType prefixType) throws GeneralSecurityException {
      if (prefixTypeToVariant.containsKey(prefixType)) {
         return (f5.c_2)prefixTypeToVariant.get(prefixType);
      } else {
         throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + prefixType.b());
      }
   }

}
