package net.quaritor.mobicontrol.enterprise.cert;

import java.util.HashMap;

/**
 * Key pair PEMs by alias MD5, serialized into the key store's PKEY_MAP entry.
 */
class ByteArrayMap extends HashMap<String, byte[]> {
    private static final long serialVersionUID = 1L;
}
