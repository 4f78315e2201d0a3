/*
 * Checks that KeyPairHelper keeps a map from toMd5 of an alias to PEM bytes, serialized under the
 * PKEY_MAP key of KeyStoreHelper. A put adds or replaces an entry and a remove drops one. Once the
 * map is empty, the key itself is gone. The test reads the map back with plain Java
 * deserialization.
 */
package net.quaritor.mobicontrol.enterprise.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class KeyPairHelperTest {
    private final KeyStoreHelper keyStore = new KeyStoreHelper();

    /**
     * Removing PKEY_MAP before every test means each one starts with no stored map.
     */
    @Before
    public void clearStore() {
        keyStore.removeKeyRaw("PKEY_MAP");
    }

    @SuppressWarnings("unchecked")
    private Map<String, byte[]> storedMap() throws Exception {
        byte[] bytes = keyStore.getKeyValueRaw("PKEY_MAP");
        return bytes == null ? null : (Map<String, byte[]>) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
    }

    @Test
    public void storesReplacesAndRemovesPems() throws Exception {
        // Three puts and one remove: alias-b is written twice, so its entry holds pem-b2, and
        // alias-a is removed, leaving one entry.
        KeyPairHelper helper = new KeyPairHelper(keyStore, 1000, 0);
        helper.putKeyPair("pem-a".getBytes(), "alias-a".getBytes());
        helper.putKeyPair("pem-b".getBytes(), "alias-b".getBytes());
        helper.putKeyPair("pem-b2".getBytes(), "alias-b".getBytes());
        helper.removeKeyPair("alias-a".getBytes());

        Map<String, byte[]> map = storedMap();
        assertEquals(1, map.size());
        assertArrayEquals("pem-b2".getBytes(), map.get(KeyPairHelper.toMd5("alias-b".getBytes())));

        helper.removeKeyPair("alias-b".getBytes());
        // Removing the last entry removes the stored key as well, so the raw read returns null.
        assertNull(storedMap());
    }

    @Test
    public void unreadableMapIsReplacedOnPut() throws Exception {
        // Stores bytes under PKEY_MAP that cannot be read as the map, using the same two numbers
        // the helper is built with. A put must still leave alias-a in a readable map.
        keyStore.insertKeyPairRaw("PKEY_MAP", new byte[] {1, 2, 3}, 1000, 0);
        new KeyPairHelper(keyStore, 1000, 0).putKeyPair("pem-a".getBytes(), "alias-a".getBytes());
        assertArrayEquals("pem-a".getBytes(), storedMap().get(KeyPairHelper.toMd5("alias-a".getBytes())));
    }
}
