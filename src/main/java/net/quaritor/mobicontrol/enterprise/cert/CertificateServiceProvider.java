/*
 * Builds a new CertificateManagerImpl on each get call, from the context, key store helper and key
 * chain manager given to the constructor, wrapping the key chain manager in a
 * KeyChainManagerAdapter first.
 */
package net.quaritor.mobicontrol.enterprise.cert;

import android.content.Context;

import com.google.inject.Provider;

import org.jetbrains.annotations.NotNull;

public class CertificateServiceProvider implements Provider<CertificateManager> {
    private final Context context;
    private final KeyStoreHelper keyStoreHelper;
    private final KeyChainManager keyChainManager;

    public CertificateServiceProvider(@NotNull final Context context,
                                      @NotNull final KeyStoreHelper keyStoreHelper,
                                      @NotNull final KeyChainManager keyChainManager) {
        this.context = context;
        this.keyStoreHelper = keyStoreHelper;
        this.keyChainManager = keyChainManager;
    }


    @Override
    public CertificateManager get() {
        // Nothing is cached, so separate get calls never share a manager instance.
        return new CertificateManagerImpl(context, new KeyChainManagerAdapter(keyChainManager), keyStoreHelper);
    }
}
