package net.quaritor.mobicontrol.enterprise.cert;

import com.google.common.annotations.VisibleForTesting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps a map from hashed alias to key bytes as one serialized entry under PKEY_MAP in the store
 * reached through KeyStoreHelper. putKeyPair and removeKeyPair each reload the whole map, change a
 * single entry, and write the map back with the uid and flags given at construction. A map left
 * empty removes the stored entry instead of writing it. Aliases are keyed by the hex MD5 of their
 * bytes, and the map is stored with Java object serialization, so the key format and the map type
 * must stay stable for existing entries to load.
 */
class KeyPairHelper {
    private final KeyStoreHelper keyStoreHelper;
    private final int uid;
    private final int flags;
    /**
     * Holds the map from the latest load. Each operation reloads it first, so it carries nothing
     * from one call to the next.
     */
    private Map<String, byte[]> keyPairMap;

    KeyPairHelper(KeyStoreHelper keyStoreHelper, int uid, int flags) {
        this.keyStoreHelper = keyStoreHelper;
        this.uid = uid;
        this.flags = flags;
    }

    /**
     * Putting an alias that is already present replaces its stored bytes.
     */
    public void putKeyPair(byte[] pemBytes, byte[] aliasBytes) {
        keyPairMap = loadKeyPairMap();
        String aliasMd5 = toMd5(aliasBytes);
        keyPairMap.put(aliasMd5, pemBytes);
        saveKeyPairMap(keyPairMap);
    }

    public void removeKeyPair(byte[] aliasBytes) {
        String aliasMd5 = toMd5(aliasBytes);
        keyPairMap = loadKeyPairMap();
        // The map is written back only when the alias was present, so removing an unknown alias
        // makes no store write.
        if (keyPairMap.containsKey(aliasMd5)) {
            keyPairMap.remove(aliasMd5);
            saveKeyPairMap(keyPairMap);
        }
    }

    private void saveKeyPairMap(Map<String, byte[]> keyPairMap) {
        // Removing the raw entry leaves nothing stored, so the next loadKeyPairMap sees null and
        // starts from a new empty map.
        if (keyPairMap.isEmpty()) {
            keyStoreHelper.removeKeyRaw("PKEY_MAP");
        } else {
            byte[] bytes = toBytes(keyPairMap);
            keyStoreHelper.insertKeyPairRaw("PKEY_MAP", bytes, uid, flags);
        }
    }

    private Map<String, byte[]> loadKeyPairMap() {
        byte[] bytes = keyStoreHelper.getKeyValueRaw("PKEY_MAP");
        if (bytes == null) {
            return new ByteArrayMap();
        } else {
            Map<String, byte[]> map = fromBytes(bytes);
            // An entry that can't be read starts again from a new empty map, so the store stays usable.
            return map != null ? map : new ByteArrayMap();
        }
    }

    /**
     * Closing the ObjectOutputStream flushes its buffered data into baos, which is why toByteArray
     * runs after the finally block.
     */
    private static byte[] toBytes(Object object) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
        } catch (Exception e) {
            Logger.getAnonymousLogger().log(Level.FINE, "[KeyPairHelper][toBytes] exception" + e);
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
            } catch (IOException e) {
                Logger.getAnonymousLogger().log(Level.FINE, "[KeyPairHelper][toBytes] stream close exception" + e);
            }
        }
        return baos.toByteArray();
    }

    /**
     * Returns null both for null input and when reading fails, and loadKeyPairMap relies on that
     * null to fall back to an empty map.
     */
    private static <T> T fromBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        ObjectInput in = null;
        Object o = null;
        try {
            in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            o = in.readObject();
        } catch (Exception e) {
            Logger.getAnonymousLogger().log(Level.INFO, "[KeyPairHelper][fromBytes] exception" + e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Logger.getAnonymousLogger().log(Level.INFO, "[KeyPairHelper][fromBytes] stream close exception" + e);
            }
        }

        return (T)o;
    }

    @VisibleForTesting
    static String toMd5(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(bytes);
            return toHexString(md.digest(), "");
        } catch (NoSuchAlgorithmException e) {
            Logger.getAnonymousLogger().log(Level.FINE, "[KeyPairHelper][toMd5] exception" + e);
            // A missing MD5 implementation becomes an unchecked exception, so putKeyPair and
            // removeKeyPair throw instead of continuing with no key.
            throw new RuntimeException(e);
        }
    }

    private static String toHexString(byte[] data, String delimiter) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // Each byte is masked to 0 to 255 and printed without zero padding, so 0x0A becomes
            // "a" and 0xFF becomes "ff". Stored keys depend on this exact form.
            buf.append(Integer.toHexString(b & 0xFF)).append(delimiter);
        }
        return buf.toString();
    }
}
