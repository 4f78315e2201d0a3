package net.quaritor.mobicontrol.enterprise.email;

import android.content.Context;
import android.os.Handler;

import net.quaritor.mobicontrol.enterprise.cert.KeyChainManager;

import org.jetbrains.annotations.NotNull;

/**
 * The account manager from Lollipop on.
 */
class LollipopEmailAccountManager extends ExchangeAccountManager {

    LollipopEmailAccountManager(final @NotNull Context context,
                                final @NotNull Handler handler,
                                final @NotNull KeyChainManager keyChainManager) {
        super(context, handler, keyChainManager);
    }
}
