package net.quaritor.mobicontrol.enterprise.cert;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

/**
 * The key chain manager from Oreo on.
 */
class OreoKeyChainManager extends KeyChainServiceWrapper implements KeyChainManager {

    OreoKeyChainManager(@NotNull final Context context) {
        super(context);
    }
}
