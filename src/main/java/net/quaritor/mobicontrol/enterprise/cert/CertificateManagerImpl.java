package net.quaritor.mobicontrol.enterprise.cert;

import android.content.Context;

/**
 * Certificate manager over the key chain and the key store.
 */
class CertificateManagerImpl implements CertificateManager {
    private final Context context;
    private final KeyChainManagerAdapter keyChainManagerAdapter;
    private final KeyStoreHelper keyStoreHelper;

    CertificateManagerImpl(Context context, KeyChainManagerAdapter keyChainManagerAdapter, KeyStoreHelper keyStoreHelper) {
        this.context = context;
        this.keyChainManagerAdapter = keyChainManagerAdapter;
        this.keyStoreHelper = keyStoreHelper;
    }
}
