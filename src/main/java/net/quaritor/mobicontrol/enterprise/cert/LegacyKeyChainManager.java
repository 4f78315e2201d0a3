package net.quaritor.mobicontrol.enterprise.cert;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

/**
 * The key chain manager below Oreo.
 */
class LegacyKeyChainManager extends KeyChainServiceWrapper implements KeyChainManager {

    LegacyKeyChainManager(@NotNull final Context context) {
        super(context);
    }
}
