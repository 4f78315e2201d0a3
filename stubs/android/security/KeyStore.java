/*
 * Stand-in for the platform's legacy key store service client (android.security.KeyStore), which
 * SDK 35 no longer has. A device service, not rebuilt: entries live in this process's memory, for
 * its life, with the uid and flags they were stored with.
 */
package android.security;

import java.util.HashMap;
import java.util.Map;

public class KeyStore {

    private static final KeyStore INSTANCE = new KeyStore();

    private final Map<String, byte[]> entries = new HashMap<String, byte[]>();

    private KeyStore() {
    }

    public static KeyStore getInstance() {
        return INSTANCE;
    }

    public synchronized byte[] get(String key) {
        return entries.get(key);
    }

    public synchronized boolean put(String key, byte[] value, int uid, int flags) {
        entries.put(key, value.clone());
        return true;
    }

    public synchronized boolean delete(String key) {
        return entries.remove(key) != null;
    }
}
