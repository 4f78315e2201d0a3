package net.quaritor.mobicontrol.enterprise.email;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.emailcommon.Device;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.google.common.base.Optional;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.logging.Logger;

import net.quaritor.mobicontrol.enterprise.cert.KeyChainManager;

/**
 * Shared steps of the account managers over the Email app's provider.
 */
abstract class BaseEmailManager implements EmailAccountManager {
    private final Context context;
    private final Handler handler;
    private final KeyChainManager keyChainManager;
    private final Logger logger = Logger.getLogger(getClass().getName());

    BaseEmailManager(Context context, Handler handler, KeyChainManager keyChainManager) {
        this.context = context;
        this.handler = handler;
        this.keyChainManager = keyChainManager;
    }

    protected Context getContext() {
        return context;
    }

    protected Handler getHandler() {
        return handler;
    }

    protected Logger getLogger() {
        return logger;
    }

    protected void showMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The EAS device id of this device.
     */
    protected String getExchangeId() throws IOException {
        return Device.getDeviceId(context);
    }

    /**
     * The stored account with this address, with its receive host auth loaded.
     */
    protected Optional<Account> findAccount(String emailAddress) {
        Account account = null;
        try (Cursor cursor = context.getContentResolver().query(Account.CONTENT_URI, null, "emailAddress = ?",
                new String[] {emailAddress}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                account = new Account();
                account.restore(cursor);
            }
        }
        if (account == null) {
            return Optional.absent();
        }
        try (Cursor cursor = context.getContentResolver().query(
                ContentUris.withAppendedId(HostAuth.CONTENT_URI, account.mHostAuthKeyRecv), null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                account.mHostAuthRecv = new HostAuth();
                account.mHostAuthRecv.restore(cursor);
            }
        }
        return Optional.of(account);
    }

    /**
     * Applies the info's authentication to the receive host auth and its account settings.
     *
     * @return how many of the default flag, login and password changed.
     */
    protected int updateAccountSettings(Account account, BaseEmailAccountInfo accountInfo) throws CertificateException {
        HostAuth auth = account.mHostAuthRecv;
        boolean wasDefault = account.mIsDefault;
        String login = auth.mLogin;
        String password = auth.mPassword;
        if (accountInfo instanceof EasEmailAccountInfo) {
            applyEasAuth(auth, (EasEmailAccountInfo) accountInfo);
        } else if (accountInfo instanceof PopImapEmailAccountInfo) {
            applyPopImapAuth(auth, (PopImapEmailAccountInfo) accountInfo);
        }
        updateLegacyAccountInfo(account, accountInfo);
        return (wasDefault != account.mIsDefault ? 1 : 0)
                + (TextUtils.equals(login, auth.mLogin) ? 0 : 1)
                + (TextUtils.equals(password, auth.mPassword) ? 0 : 1);
    }

    /**
     * Puts the info's password on the receive host auth when it differs.
     *
     * @return 1 when the password changed, else 0.
     */
    protected int updateEmailSettings(Account account, BaseEmailAccountInfo accountInfo) {
        if (TextUtils.equals(account.mHostAuthRecv.mPassword, accountInfo.password)) {
            return 0;
        }
        account.mHostAuthRecv.mPassword = accountInfo.password;
        return 1;
    }

    /**
     * Writes the account and its receive host auth back to the provider.
     */
    protected void saveAccount(Context context, Account account) {
        context.getContentResolver().update(ContentUris.withAppendedId(account.mBaseUri, account.mId),
                account.toContentValues(), null, null);
        HostAuth auth = account.mHostAuthRecv;
        context.getContentResolver().update(ContentUris.withAppendedId(auth.mBaseUri, auth.mId),
                auth.toContentValues(), null, null);
    }

    /**
     * The account info carries no policy values, so nothing is written.
     *
     * @return the number of policy changes: 0.
     */
    protected int updatePolicies(long policyKey, BaseEmailAccountInfo accountInfo) {
        return 0;
    }

    protected abstract void updateLegacyAccountInfo(Account account, BaseEmailAccountInfo accountInfo);

    protected abstract void applyEasAuth(HostAuth auth, EasEmailAccountInfo accountInfo);

    protected abstract void applyPopImapAuth(HostAuth auth, PopImapEmailAccountInfo accountInfo);
}
