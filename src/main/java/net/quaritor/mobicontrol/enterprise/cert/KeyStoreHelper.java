package net.quaritor.mobicontrol.enterprise.cert;

import android.security.KeyStore;

/**
 * Raw entries of the platform's legacy key store.
 */
public class KeyStoreHelper {
    private final KeyStore keyStore;

    public KeyStoreHelper() {
        this.keyStore = KeyStore.getInstance();
    }

    /**
     * Returns the stored bytes, or null when there is no entry.
     */
    public byte[] getKeyValueRaw(String key) {
        return keyStore.get(key);
    }

    public boolean insertKeyPairRaw(String key, byte[] value, int uid, int flags) {
        return keyStore.put(key, value, uid, flags);
    }

    public boolean removeKeyRaw(String key) {
        return keyStore.delete(key);
    }
}
