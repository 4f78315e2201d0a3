/*
 * Picks an EmailAccountManager implementation by the device's API level, and hands each one the
 * Context, Handler and KeyChainManager given to the constructor.
 */
package net.quaritor.mobicontrol.enterprise.email;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.google.inject.Provider;

import net.quaritor.mobicontrol.commons.AndroidVersionInfo;
import net.quaritor.mobicontrol.enterprise.cert.KeyChainManager;

import org.jetbrains.annotations.NotNull;

public class EmailServiceProvider implements Provider<EmailAccountManager> {
    private final Handler handler;
    private final KeyChainManager keyChainManager;
    private final Context context;

    public EmailServiceProvider(@NotNull final Context context,
                                @NotNull final Handler handler,
                                @NotNull final KeyChainManager keyChainManager) {
        this.context = context;
        this.handler = handler;
        this.keyChainManager = keyChainManager;
    }

    @Override
    public EmailAccountManager get() {
        // The checks run from newest to oldest: Lollipop and later get
        // LollipopEmailAccountManager, KitKat up to but not including Lollipop gets
        // NopLegacyAccountManager, and anything older gets ExchangeAccountManager. Each call to
        // get builds a new instance, so callers do not share one.
        if (Build.VERSION.SDK_INT >= AndroidVersionInfo.LOLLIPOP.getApiLevel()) {
            return new LollipopEmailAccountManager(context, handler, keyChainManager);
        } else if (Build.VERSION.SDK_INT >= AndroidVersionInfo.KITKAT.getApiLevel() && Build.VERSION.SDK_INT < AndroidVersionInfo.LOLLIPOP.getApiLevel()) {
            return new NopLegacyAccountManager(context, handler, keyChainManager);
        } else {
            return new ExchangeAccountManager(context, handler, keyChainManager);
        }
    }
}
