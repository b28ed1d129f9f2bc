/*
 * Sets up static AES-SIV serialization hooks and two lookup tables between
 * AesSivParameters.Variant and Tink's OutputPrefixType proto enum. The first static block builds
 * four objects, each around either a class or the shared AES-SIV type URL. The second block fills
 * the maps, which the two lookup methods read. Each method throws GeneralSecurityException for a
 * value missing from its map. The mapping is not symmetric: LEGACY parses to CRUNCHY, which then
 * serializes as CRUNCHY.
 */
package crypto.prefix;

import b5.f_2;

import com.google.crypto.tink.daead.AesSivKey;
import com.google.crypto.tink.daead.AesSivParameters;
import com.google.crypto.tink.internal.Util;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.util.Bytes;

import i5.q_2;
import i5.s_2;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public abstract class OutputPrefixRegistry {

   public static final s_2 aesSivParametersSerializer;
   public static final q_2 aesSivParametersParser;
   public static final i5.d_2 aesSivKeySerializer;
   public static final i5.b_2 aesSivKeyParser;
   public static final Map variantToPrefixType;
   public static final Map prefixTypeToVariant;

   static {
      // Type URL of AES-SIV keys
      Bytes typeUrl = Util.toBytesFromPrintableAscii("type.googleapis.com/google.crypto.tink.AesSivKey");
      aesSivParametersSerializer = new s_2(AesSivParameters.class, new f_2(22));
      // Both parser objects take the same type URL computed above, while the serializer objects
      // are keyed by class.
      aesSivParametersParser = new q_2(typeUrl, new f_2(23));
      aesSivKeySerializer = new i5.d_2(AesSivKey.class, new f_2(24));
      aesSivKeyParser = new i5.b_2(typeUrl, new f_2(25));
   }

   static {
      Map forward = new HashMap<>();
      // Each of the three variants maps to exactly one prefix type, and NO_PREFIX corresponds to
      // RAW.
      forward.put(AesSivParameters.Variant.NO_PREFIX, OutputPrefixType.RAW);
      forward.put(AesSivParameters.Variant.TINK, OutputPrefixType.TINK);
      forward.put(AesSivParameters.Variant.CRUNCHY, OutputPrefixType.CRUNCHY);
      variantToPrefixType = Collections.unmodifiableMap(forward);

      // The reverse table has four entries, one more than the forward table, because it also
      // accepts LEGACY.
      EnumMap reverse = new EnumMap<>(OutputPrefixType.class);
      reverse.put(OutputPrefixType.RAW, AesSivParameters.Variant.NO_PREFIX);
      reverse.put(OutputPrefixType.TINK, AesSivParameters.Variant.TINK);
      reverse.put(OutputPrefixType.CRUNCHY, AesSivParameters.Variant.CRUNCHY);
      // LEGACY folds into CRUNCHY, so a LEGACY key that is parsed and then serialized comes out as
      // CRUNCHY.
      reverse.put(OutputPrefixType.LEGACY, AesSivParameters.Variant.CRUNCHY);
      prefixTypeToVariant = Collections.unmodifiableMap(reverse);
   }

   public static OutputPrefixType variantToPrefixType(AesSivParameters.Variant variant) throws GeneralSecurityException {
      // A null or unmapped variant is not a key in the map, so it also ends in the exception, with
      // the variant printed in the message.
      if (variantToPrefixType.containsKey(variant)) {
         return (OutputPrefixType)variantToPrefixType.get(variant);
      } else {
         throw new GeneralSecurityException("Unable to serialize variant: " + variant);
      }
   }

   public static AesSivParameters.Variant prefixTypeToVariant(OutputPrefixType prefixType) throws GeneralSecurityException {
      // Any constant outside the four mapped ones, such as UNKNOWN_PREFIX, is rejected and
      // reported by its proto number.
      if (prefixTypeToVariant.containsKey(prefixType)) {
         return (AesSivParameters.Variant)prefixTypeToVariant.get(prefixType);
      } else {
         throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + prefixType.getNumber());
      }
   }

}
