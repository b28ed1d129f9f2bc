// Stand-in for Tink's AndroidKeysetManager.Builder options (obfuscated outside code); its reader casts each field.
package config;

public final class KeysetOptions {
    public Object context;
    public Object keysetName;
    public Object preferencesName;
    public Object keysetManager;
}
