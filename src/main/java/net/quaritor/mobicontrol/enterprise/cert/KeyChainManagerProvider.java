/*
 * Chooses the key chain manager by platform API level on each get call: OreoKeyChainManager at
 * Oreo's level or above, LegacyKeyChainManager below it, each built from the stored context.
 */
package net.quaritor.mobicontrol.enterprise.cert;

import android.content.Context;
import android.os.Build;

import com.google.inject.Provider;

import net.quaritor.mobicontrol.commons.AndroidVersionInfo;

import org.jetbrains.annotations.NotNull;

public class KeyChainManagerProvider implements Provider<KeyChainManager> {
    private final Context context;

    public KeyChainManagerProvider(@NotNull final Context context) {
        this.context = context;
    }

    @Override
    public KeyChainManager get() {
        return Build.VERSION.SDK_INT >= AndroidVersionInfo.OREO.getApiLevel() ?
                new OreoKeyChainManager(context) : new LegacyKeyChainManager(context);
    }
}
