/*
 * Wraps a keyset manager taken from KeysetOptions and turns its current keyset into a handle on
 * request. The constructor rejects a null keyset name and falls back to the default shared
 * preferences when no preferences name is given. Each getKeysetHandle call builds a fresh keyset
 * from the manager's builder.
 */
package crypto.keyset;

import android.content.Context;
import android.preference.PreferenceManager;
import config.KeysetOptions;
import java.security.GeneralSecurityException;
import keysets.KeysetHandle;
import keysets.KeysetManager;
import proto.Keyset;
import proto.MessageBuilder;

public final class AndroidKeysetManager {
    public static final Object lock = new Object();
    public final KeysetManager keysetManager;

    public AndroidKeysetManager(KeysetOptions keysetOptions) {
        Context context = (Context) keysetOptions.context;
        String keysetName = (String) keysetOptions.keysetName;
        String prefFileName = (String) keysetOptions.preferencesName;
        if (keysetName == null) {
            throw new IllegalArgumentException("keysetName cannot be null");
        }
        Context applicationContext = context.getApplicationContext();
        if (prefFileName == null) {
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit();
        } else {
            applicationContext.getSharedPreferences(prefFileName, Context.MODE_PRIVATE).edit();
        }
        this.keysetManager = (KeysetManager) keysetOptions.keysetManager;
    }

    /**
     * Synchronized on this object and also on the manager. A build therefore never overlaps other
     * code that holds the manager's lock while using its builder.
     */
    public final synchronized KeysetHandle getKeysetHandle() throws GeneralSecurityException {
        KeysetManager keysetManager = this.keysetManager;
        KeysetHandle keysetHandle;
        synchronized (keysetManager) {
            keysetHandle = KeysetHandle.fromKeyset((Keyset) ((MessageBuilder) keysetManager.keysetBuilder).build());
        }
        return keysetHandle;
    }
}
