/*
 * Exercises the app's key handling under Robolectric, with an Android keystore provider from the
 * shadows package installed before each test. Keystore-backed AEAD keys are made under fresh
 * android-keystore URIs and wrapped as Tink Aead objects. They are layered through PrefixingAead
 * and KeysetAead to check prefix writing, encryption with the primary entry and decryption across
 * entries. Other tests cover the output-prefix mapping in both directions and AndroidKeysetManager
 * handing out whatever keyset its builder currently holds. They also cover create-if-absent key
 * aliases, and sealing a keyset into SharedPreferences and reading it back, including the errors
 * for wrong associated data and for empty and corrupted keysets.
 */
package crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import com.google.android.gms.internal.firebase_auth_api.c4_2;
import com.google.crypto.tink.Aead;
import com.google.crypto.tink.daead.AesSivParameters.Variant;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import config.KeysetOptions;
import crypto.keyset.AndroidKeysetManager;
import crypto.keyset.AndroidKeystore;
import crypto.keyset.KeystoreAead;
import crypto.prefix.KeysetAead;
import crypto.prefix.OutputPrefixRegistry;
import crypto.prefix.PrefixingAead;
import crypto.prefix.PrimitiveWrapper;
import device.DeviceUtils;
import i5.u_2;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;
import keyset.KeysetHolder;
import keyset.KeysetStreamReader;
import keysetproto.KeysetMessage;
import keysets.KeysetManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import proto.Keyset;
import proto.MessageBuilder;
import shadows.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class KeysTest {
    private static final byte[] AD = "keyset-ad".getBytes(StandardCharsets.UTF_8);
    private static final byte[] PT = "secret".getBytes(StandardCharsets.UTF_8);
    /**
     * P1 and P2 are five-byte prefixes that differ only in their last byte. The tests compare them
     * with the first five ciphertext bytes.
     */
    private static final byte[] P1 = {1, 0, 0, 0, 1};
    private static final byte[] P2 = {1, 0, 0, 0, 2};
    // Keyset: primary key id 7, one key (key data with type url "t" and 16 bytes, status 1, id 7, TINK).
    private static final byte[] KEYSET = HexFormat.of().parseHex(
            "0807121d0a150a01741210000102030405060708090a0b0c0d0e0f100118072001");

    @Before
    public void installKeystore() {
        // Runs before each test so that AndroidKeystore finds the provider when it creates or
        // opens keys.
        AndroidKeyStoreProvider.install();
    }

    private static String newKeyUri() {
        // A random UUID gives each call its own alias, so tests do not share keys.
        return "android-keystore://" + UUID.randomUUID();
    }

    /**
     * Creates the key before opening it, since createAead on an alias with no key throws, as
     * androidKeystoreCreatesKeyOnlyWhenAliasIsAbsent shows.
     */
    private static KeystoreAead newKey() throws Exception {
        String uri = newKeyUri();
        AndroidKeystore.createKeyIfAbsent(uri);
        return new AndroidKeystore().createAead(uri);
    }

    /** The keystore AEAD seen through the AEAD interface the prefix classes use. */
    private static Aead asAead(KeystoreAead key) {
        // Both methods forward to the keystore key unchanged.
        return new Aead() {
            public byte[] encrypt(byte[] pt, byte[] ad) throws GeneralSecurityException { return key.encrypt(pt, ad); }
            public byte[] decrypt(byte[] ct, byte[] ad) throws GeneralSecurityException { return key.decrypt(ct, ad); }
        };
    }

    @Test
    public void prefixingAeadWritesAndChecksItsPrefix() throws Exception {
        Aead inner = asAead(newKey());
        PrefixingAead tink = new PrefixingAead(inner, OutputPrefixType.TINK, P1);
        // Under TINK the ciphertext starts with P1, and decrypt strips and checks that prefix.
        byte[] ct = tink.encrypt(PT, AD);
        assertArrayEquals(P1, Arrays.copyOf(ct, 5));
        assertArrayEquals(PT, tink.decrypt(ct, AD));

        // RAW with an empty prefix adds nothing, so the inner AEAD alone opens the output.
        PrefixingAead raw = new PrefixingAead(inner, OutputPrefixType.RAW, new byte[0]);
        assertArrayEquals(PT, inner.decrypt(raw.encrypt(PT, AD), AD));

        // Same inner key but prefix P2. Decrypting under P1 fails the prefix check with "wrong
        // prefix", even though the inner key could open the body.
        byte[] otherPrefix = new PrefixingAead(inner, OutputPrefixType.TINK, P2).encrypt(PT, AD);
        GeneralSecurityException e = assertThrows(GeneralSecurityException.class, () -> tink.decrypt(otherPrefix, AD));
        assertEquals("wrong prefix", e.getMessage());
    }

    @Test
    public void keysetAeadEncryptsWithPrimaryAndDecryptsWithMatchingOrRawEntry() throws Exception {
        PrimitiveWrapper primary = new PrimitiveWrapper(new PrefixingAead(asAead(newKey()), OutputPrefixType.TINK, P1), 1);
        PrefixingAead second = new PrefixingAead(asAead(newKey()), OutputPrefixType.CRUNCHY, P2);
        PrefixingAead raw = new PrefixingAead(asAead(newKey()), OutputPrefixType.RAW, new byte[0]);
        // Entries are put under their prefix bytes, with the empty array for the RAW key.
        u_2 entries = new u_2().put(P1, primary).put(P2, new PrimitiveWrapper(second, 2))
                .put(new byte[0], new PrimitiveWrapper(raw, 3));
        KeysetAead keyset = new KeysetAead(primary, entries);

        // Encryption uses the primary, so ct starts with P1.
        byte[] ct = keyset.encrypt(PT, AD);
        assertArrayEquals(P1, Arrays.copyOf(ct, 5));
        assertArrayEquals(PT, keyset.decrypt(ct, AD));
        // The CRUNCHY ciphertext is found through its P2 entry, and the RAW one through the
        // empty-prefix entry.
        assertArrayEquals(PT, keyset.decrypt(second.encrypt(PT, AD), AD));
        assertArrayEquals(PT, keyset.decrypt(raw.encrypt(PT, AD), AD));
    }

    @Test
    public void keysetAeadFailsWhenNoEntryDecrypts() throws Exception {
        PrimitiveWrapper primary = new PrimitiveWrapper(new PrefixingAead(asAead(newKey()), OutputPrefixType.TINK, P1), 1);
        // Only the primary is registered, so P2 has no entry.
        KeysetAead keyset = new KeysetAead(primary, new u_2().put(P1, primary));
        byte[] strangerCt = new PrefixingAead(asAead(newKey()), OutputPrefixType.TINK, P2).encrypt(PT, AD);
        byte[] tampered = keyset.encrypt(PT, AD);
        // Flipping the last byte keeps the P1 prefix but breaks the primary's authentication.
        tampered[tampered.length - 1] ^= 1;
        for (byte[] ct : new byte[][] {strangerCt, tampered}) {
            GeneralSecurityException e = assertThrows(GeneralSecurityException.class, () -> keyset.decrypt(ct, AD));
            // An unknown prefix and a damaged ciphertext give the same message, so the message
            // alone does not tell the two apart.
            assertEquals("decryption failed", e.getMessage());
        }
    }

    @Test
    public void outputPrefixRegistryMapsBothWaysAndRefusesUnmapped() throws Exception {
        assertSame(OutputPrefixType.RAW, OutputPrefixRegistry.variantToPrefixType(Variant.NO_PREFIX));
        assertSame(OutputPrefixType.TINK, OutputPrefixRegistry.variantToPrefixType(Variant.TINK));
        assertSame(OutputPrefixType.CRUNCHY, OutputPrefixRegistry.variantToPrefixType(Variant.CRUNCHY));
        // LEGACY maps to CRUNCHY but CRUNCHY maps back to CRUNCHY, so a LEGACY round trip does not
        // return LEGACY.
        assertSame(Variant.CRUNCHY, OutputPrefixRegistry.prefixTypeToVariant(OutputPrefixType.LEGACY));
        assertSame(Variant.NO_PREFIX, OutputPrefixRegistry.prefixTypeToVariant(OutputPrefixType.RAW));
        GeneralSecurityException e = assertThrows(GeneralSecurityException.class,
                () -> OutputPrefixRegistry.prefixTypeToVariant(OutputPrefixType.UNKNOWN_PREFIX));
        // The refused type is named by its enum number, 0 for UNKNOWN_PREFIX.
        assertEquals("Unable to parse OutputPrefixType: 0", e.getMessage());
    }

    /**
     * The manager is built over the given builder, so a test can swap builder.message to change
     * the keyset the manager hands out.
     */
    private static KeysetOptions options(String keysetName, String prefs, MessageBuilder builder) {
        KeysetOptions o = new KeysetOptions();
        o.context = RuntimeEnvironment.getApplication();
        o.keysetName = keysetName;
        o.preferencesName = prefs;
        o.keysetManager = new KeysetManager(builder);
        return o;
    }

    @Test
    public void androidKeysetManagerHandsOutTheCurrentKeyset() throws Exception {
        Keyset first = new Keyset(1, 1);
        MessageBuilder builder = new MessageBuilder(first);
        AndroidKeysetManager manager = new AndroidKeysetManager(options("ks", "prefs", builder));
        // The handle holds the builder's current Keyset object itself, and picks up a replacement
        // without a new manager.
        assertSame(first, manager.getKeysetHandle().keyset);
        Keyset rotated = new Keyset(2, 1, 2);
        builder.message = rotated;
        assertSame(rotated, manager.getKeysetHandle().keyset);
        // A null keyset name is rejected when the manager is constructed.
        assertThrows(IllegalArgumentException.class, () -> new AndroidKeysetManager(options(null, "prefs", builder)));
    }

    @Test
    public void androidKeystoreCreatesKeyOnlyWhenAliasIsAbsent() throws Exception {
        String uri = newKeyUri();
        // Before creation the alias has no key, so opening it throws.
        assertThrows(GeneralSecurityException.class, () -> new AndroidKeystore().createAead(uri));
        // Returns true when it made the key, and false on the second call because the alias
        // already exists.
        assertTrue(AndroidKeystore.createKeyIfAbsent(uri));
        KeystoreAead aead = new AndroidKeystore().createAead(uri);
        byte[] ct = aead.encrypt(PT, AD);
        assertFalse(AndroidKeystore.createKeyIfAbsent(uri));
        // The existing key was kept, so what it sealed still opens.
        assertArrayEquals(PT, new AndroidKeystore().createAead(uri).decrypt(ct, AD));
    }

    @Test
    public void encryptedKeysetRoundTripsThroughPreferences() throws Exception {
        KeystoreAead master = newKey();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("keys", 0);
        KeysetHolder holder = KeysetHolder.fromKeyset(KeysetMessage.parseFrom(KEYSET, ExtensionRegistryLite.getEmptyRegistry()));
        // The sealed keyset is stored as a hex string under preference key "k", which is why it is
        // read back through parseHex.
        DeviceUtils.writeEncryptedKeyset(holder, new c4_2(prefs.edit(), "k"), master, AD);

        byte[] stored = HexFormat.of().parseHex(prefs.getString("k", ""));
        KeysetHolder read = DeviceUtils.readEncryptedKeyset(reader(stored), master, AD);
        // Reading with the same master key and AD gives back the exact serialized keyset bytes.
        assertArrayEquals(KEYSET, read.getKeyset().e());
        // A different AD fails authentication of the sealed keyset.
        assertThrows(GeneralSecurityException.class,
                () -> DeviceUtils.readEncryptedKeyset(reader(stored), master, "other".getBytes(StandardCharsets.UTF_8)));
    }

    private static KeysetStreamReader reader(byte[] bytes) {
        return new KeysetStreamReader(new ByteArrayInputStream(bytes));
    }

    /** An EncryptedKeyset message whose field 2 holds payload (shorter than 128 bytes). */
    private static KeysetStreamReader encryptedKeyset(byte[] payload) {
        // Layout: a tag byte, a one-byte length, then the payload. For example, a 30-byte payload
        // gives a 32-byte message with message[1] = 30.
        byte[] message = new byte[payload.length + 2];
        message[0] = 0x12;
        message[1] = (byte) payload.length;
        System.arraycopy(payload, 0, message, 2, payload.length);
        return reader(message);
    }

    @Test
    public void readEncryptedKeysetRejectsEmptyAndCorruptedKeysets() throws Exception {
        KeystoreAead master = newKey();
        String[][] cases = {
            {"0807", "empty keyset"},
            {"ff", "invalid keyset, corrupted key material"},
        };
        // A stream with no bytes at all fails as an empty keyset before any decryption.
        GeneralSecurityException e = assertThrows(GeneralSecurityException.class,
                () -> DeviceUtils.readEncryptedKeyset(reader(new byte[0]), master, AD));
        assertEquals("empty keyset", e.getMessage());
        for (String[] c : cases) {
            // Each body is sealed with the real master key and AD, so decryption succeeds and the
            // error comes from checking the decrypted keyset. c[0] doubles as the assertion
            // message, naming the failing case.
            byte[] sealed = master.encrypt(HexFormat.of().parseHex(c[0]), AD);
            e = assertThrows(GeneralSecurityException.class,
                    () -> DeviceUtils.readEncryptedKeyset(encryptedKeyset(sealed), master, AD));
            assertEquals(c[0], c[1], e.getMessage());
        }
    }
}
