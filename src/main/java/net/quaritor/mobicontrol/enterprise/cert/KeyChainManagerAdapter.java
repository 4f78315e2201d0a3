package net.quaritor.mobicontrol.enterprise.cert;

/**
 * Adapts a KeyChainManager for the certificate manager.
 */
class KeyChainManagerAdapter {
    private final KeyChainManager keyChainManager;

    KeyChainManagerAdapter(KeyChainManager keyChainManager) {
        this.keyChainManager = keyChainManager;
    }
}
