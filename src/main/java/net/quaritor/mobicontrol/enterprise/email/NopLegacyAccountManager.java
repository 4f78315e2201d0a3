/*
 * Manages Exchange accounts exactly like ExchangeAccountManager, except that
 * updateLegacyAccountInfo only logs, so an account's default flag and its account manager binding
 * are never rewritten during updates.
 */
package net.quaritor.mobicontrol.enterprise.email;

import android.content.Context;
import android.os.Handler;

import com.android.emailcommon.provider.Account;

import net.quaritor.mobicontrol.enterprise.cert.KeyChainManager;

import org.jetbrains.annotations.NotNull;

class NopLegacyAccountManager extends ExchangeAccountManager {

	NopLegacyAccountManager( final @NotNull Context context, 
							 final @NotNull Handler handler,
							 final @NotNull KeyChainManager keyChainManager ) {
		super( context, handler, keyChainManager );
	}

	@Override
	protected void updateLegacyAccountInfo( final Account account, 
											final BaseEmailAccountInfo accountInfo ) {
		getLogger().config( String.format( "[%s][updateLegacyAccountInfo] - NOP", getClass().getSimpleName() ) );
	}
	
}
