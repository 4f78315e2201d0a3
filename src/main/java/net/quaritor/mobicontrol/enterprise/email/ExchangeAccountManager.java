/*
 * Edits an existing Exchange account in place. modifyAccount finds the account by email address,
 * then applyAccountChanges runs the inherited account and email setting updates, saves the account
 * when either reports changes, applies policies when EmailNotifier asks for it, and aligns
 * contacts and calendar sync flags. If anything changed, startAccountSync runs a blocking
 * EasSyncService folder sync (only when account settings changed) and then posts a delayed manual
 * sync on the shared handler. Success and the two caught failure types are broadcast with
 * EMAIL_MODIFY_ACTION.
 */
package net.quaritor.mobicontrol.enterprise.email;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.format.DateUtils;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.google.common.base.Optional;

import java.io.SyncFailedException;
import java.security.cert.CertificateException;

import net.quaritor.mobicontrol.enterprise.cert.KeyChainManager;

import org.jetbrains.annotations.NotNull;

class ExchangeAccountManager extends BaseEmailManager {

	private static final String EMAIL_MODIFY_ACTION = "net.quaritor.mobicontrol.enterprise.EMAIL_MODIFY_ACTION";
	private static final String CONTACTS_AUTHORITY = "com.android.contacts";
	private static final String CALENDAR_AUTHORITY = "com.android.calendar";

	ExchangeAccountManager( final @NotNull Context context, 
							final @NotNull Handler handler,
							final @NotNull KeyChainManager keyChainManager ) {
		super( context, handler, keyChainManager );
	}
	
	@Override
	public boolean modifyAccount( final @NotNull BaseEmailAccountInfo accountInfo ) throws RemoteException {
		// An unknown address only logs a warning and returns false; no result intent is broadcast
		// in that case.
		final Optional<Account> emailAccount = findAccount( accountInfo.emailAddress );
		boolean result = false;
		if ( emailAccount.isPresent() ) {
			final int nativeErrorCode = applyAccountChanges( accountInfo, emailAccount.get() );
			// Failure codes were already broadcast inside applyAccountChanges, so this only maps
			// the code to a boolean.
			result = nativeErrorCode == EmailErrorCode.NO_ERROR.getNativeError();
		} else {
			getLogger().warning( String.format( "[%s][modifyAccount] Email account {%s} not existing!", 
									 	getClass().getSimpleName(), accountInfo.emailAddress ) );
		}
		
		return result;
	}

	/**
	 * Actual {@link #modifyAccount(BaseEmailAccountInfo)} operation. Applies the account,
	 * email and policy changes in turn and requests an account sync if anything changed.
	 *
	 * @param emailAccount {@link BaseEmailAccountInfo} containing account details.
	 * @param legacyAccount existing source {@link Account} object.
	 * @return modified correctly then return {@link EmailErrorCode#NO_ERROR} otherwise the respected
	 * 		   error code is set.
	 * @throws RemoteException if any exceptions.
	 */
	private int applyAccountChanges( final BaseEmailAccountInfo emailAccount, 
									 final Account legacyAccount ) throws RemoteException {
		
		getLogger().info( String.format( "[%s][modifyAccountInternal] - begin", getClass().getSimpleName() ) );
		// Never reassigned on the success path, so the success intent always carries NO_ERROR;
		// only the catch branches replace it.
		int errorCode = EmailErrorCode.NO_ERROR.getNativeError();

		try {
			final int accountChanges = updateAccountSettings( legacyAccount, emailAccount );
			
			getLogger().warning( String.format( "[%s][modifyAccountInternal] Continuing account updates ..", 
										getClass().getSimpleName() ) );

			//NOTE: continue with email specific account details
			int pendingChanges = updateEmailSettings( legacyAccount, emailAccount );
			// Example: one account change and no email changes gives 1, so the account is saved
			// and a folder re-sync is requested further down.
			final int effectiveChanges = accountChanges + pendingChanges;
			
			if ( effectiveChanges > 0 ) {
				saveAccount( getContext(), legacyAccount );
			}
			
			// Runs after saveAccount, so policy changes alone never cause a save here.
			if ( EmailNotifier.shouldApplyPolicy( emailAccount ) ) {
				// Reuses pendingChanges for the policy count; the email count survives in
				// effectiveChanges. Example: account 0, email 2, policies 1 gives 2 + 1 = 3 at the
				// check below, so a sync without folder re-sync is requested.
				pendingChanges = updatePolicies( legacyAccount.mPolicyKey, emailAccount );
			}
			
			updateMiscSyncOptions( emailAccount );
			if ( effectiveChanges + pendingChanges > 0 ) {
				getLogger().info( String.format( "[%s][modifyAccountInternal] ++ Requesting account sync now ..", getClass().getSimpleName() ) );
				// Only account-setting changes force the blocking folder sync; email or policy
				// changes alone just get the delayed sync request.
				final boolean isRequiredFolderSync = accountChanges > 0;
				
				startAccountSync( legacyAccount, emailAccount.accountType, isRequiredFolderSync );
			}
			
			final Intent intent = EmailNotifier.createResultIntent( emailAccount.emailAddress, emailAccount.accountType, errorCode );
			
			EmailNotifier.notifyResult( getContext(), intent, EMAIL_MODIFY_ACTION );
		} catch (final CertificateException e ) {
		   	errorCode = reportModifyFailure( emailAccount, EmailErrorCode.CLIENT_CERTIFICATE_ERROR, e );
		} catch (final SyncFailedException e) {
		   	errorCode = reportModifyFailure( emailAccount, EmailErrorCode.FOLDER_SYNC_ERROR, e );
		}
		getLogger().info( String.format( "[%s][modifyAccountInternal] - end", getClass().getSimpleName() ) );
		
		return errorCode;
	}

	/**
	 * Logs, broadcasts a result intent carrying the given code and returns its native value, so
	 * each catch branch notifies and reports in one call.
	 */
	private int reportModifyFailure( final BaseEmailAccountInfo emailAccount, 
									 final EmailErrorCode errorCode, 
									 final Exception e ) {
		getLogger().warning( String.format( "[%s][modifyAccountInternal] Exception: %s", getClass().getSimpleName(), e ) );
		
		final Intent intent = EmailNotifier.createResultIntent( emailAccount.emailAddress, 
											   emailAccount.accountType, 
									   		   errorCode.getNativeError() );
    	EmailNotifier.notifyResult( getContext(), intent, EMAIL_MODIFY_ACTION );

    	return errorCode.getNativeError();
	}
	
	private void startAccountSync( final Account account,
								   final String accountType,
								   final boolean isRequiredFolderReSync ) throws SyncFailedException {
		getLogger().info( String.format( "[startEmailAccountSync] emailAddress=%s, isRequiredFolderReSync=%s", 
								 account.getEmailAddress(), isRequiredFolderReSync ) );
		
		// The folder sync runs on the calling thread before anything is posted. Its returned
		// bundle is not examined, so only a thrown exception counts as failure; that exception is
		// wrapped in SyncFailedException and the delayed sync is then never posted.
		if ( isRequiredFolderReSync ) {
			//NOTE: perform blocking folder SYNC
			try {
				showMessage( "Performing folder SYNC .." );
				new EasSyncService( getContext(), account, getExchangeId() ).startFolderSync();
				EmailNotifier.onFolderSyncCompleted( getContext(), accountType );
			} catch ( final Exception e ) {
				getLogger().warning( "[startEmailAccountSync] Exception: " + e );
				throw new SyncFailedException( e.getMessage() );
			}
		}

		final String  emailAddress = account.getEmailAddress();
		// After a folder re-sync the framework may retry the follow-up sync; otherwise a single
		// attempt is requested.
		final boolean doNotRetry   = !isRequiredFolderReSync;
		// Address, type and retry flag are captured as finals because the runnable executes five
		// seconds later on the handler's thread.
		getHandler().postDelayed( new Runnable() {
			
			@Override
			public void run() {
				final android.accounts.Account amAccount = new android.accounts.Account( emailAddress, accountType );
				final Bundle bundle = new Bundle( 3 );
				bundle.putBoolean( ContentResolver.SYNC_EXTRAS_MANUAL, true );
				bundle.putBoolean( ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, doNotRetry );
				bundle.putBoolean( ContentResolver.SYNC_EXTRAS_EXPEDITED, true );

				showMessage( "Resetting Email SYNC option .." );
				// Any pending email sync for the account is cancelled first, so the request below
				// with these extras replaces it.
				ContentResolver.cancelSync( amAccount, EmailContent.AUTHORITY );
				ContentResolver.requestSync( amAccount, EmailContent.AUTHORITY, bundle );
			}
		}, 5 * DateUtils.SECOND_IN_MILLIS );
	}
	
	/**
	 * Additional Misc sync toggle.<br/>
	 * Respect MDM options to disable calendar and/or contacts.
	 *
	 * @param accountInfo {@link BaseEmailAccountInfo} containing account details.
	 */
	private void updateMiscSyncOptions(final BaseEmailAccountInfo accountInfo ) {
    	//NOTE: contacts/calendar sync options
		final android.accounts.Account amAccount = new android.accounts.Account( accountInfo.emailAddress, accountInfo.accountType );
		
    	// getIsSyncable returns a negative value for an unknown state; that counts as off here.
    	// Example: with -1 and isSyncContacts false nothing is written and the state stays
    	// unknown.
    	boolean syncContacts = ContentResolver.getIsSyncable( amAccount, CONTACTS_AUTHORITY ) > 0;
    	boolean syncCalendar = ContentResolver.getIsSyncable( amAccount, CALENDAR_AUTHORITY ) > 0;
    	
    	if ( accountInfo.isSyncContacts != syncContacts ) {
    		getLogger().warning( "[doUpdateMiscSyncOptions] >>> Contacts SYNC setting to " + accountInfo.isSyncContacts );
    		// The syncable flag and automatic sync are switched together so the authority ends up
    		// fully on or fully off.
    		ContentResolver.setIsSyncable( amAccount, CONTACTS_AUTHORITY, accountInfo.isSyncContacts ? 1 : 0 );
    		ContentResolver.setSyncAutomatically( amAccount, CONTACTS_AUTHORITY, accountInfo.isSyncContacts );
    	}
    	
    	if ( accountInfo.isSyncCalendar != syncCalendar )
    	{
	    	getLogger().warning( "[doUpdateMiscSyncOptions] >>> Calendar SYNC setting to " + accountInfo.isSyncCalendar );
	       	ContentResolver.setIsSyncable( amAccount, CALENDAR_AUTHORITY, accountInfo.isSyncCalendar ? 1 : 0 );
	       	ContentResolver.setSyncAutomatically( amAccount, CALENDAR_AUTHORITY, accountInfo.isSyncCalendar );
    	}
	}
    
	@Override
	protected void updateLegacyAccountInfo( final Account account, 
											final BaseEmailAccountInfo accountInfo ) {
      	getLogger().config( String.format( "[%s][updateLegacyAccountInfo] - begin", getClass().getSimpleName() ) );
      	
    	// Copies the requested default flag onto the stored account.
    	account.mIsDefault = accountInfo.isDefault;
    	
    	// Binds the stored account to the account manager entry built from the requested address
    	// and type.
    	account.mAmAccount = new android.accounts.Account( accountInfo.emailAddress, accountInfo.accountType );
    	
      	getLogger().config( String.format("[%s][updateLegacyAccountInfo] - end", getClass().getSimpleName() ) );
	}
	
	
	@Override
	protected void applyEasAuth( final HostAuth auth, 
							 	 final EasEmailAccountInfo accountInfo ) {
		// Re-applies the HostAuth's current login and password; nothing from accountInfo is used.
		auth.setLogin( auth.mLogin, auth.mPassword );
	}

	@Override
	protected void applyPopImapAuth( final HostAuth auth, final PopImapEmailAccountInfo accountInfo ) {
	}
	
}
