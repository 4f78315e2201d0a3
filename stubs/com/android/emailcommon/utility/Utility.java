/*
 * Stand-in for the platform Email and Exchange apps' shared library, which no registry serves: a
 * small working replacement with only the members this project calls, written from its callers.
 */
package com.android.emailcommon.utility;

import android.content.Context;
import android.database.Cursor;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;

/**
 * Look-ups in the Email app's provider.
 */
public final class Utility {

    private Utility() {
    }

    /**
     * Returns the stored account, other than allowAccountId, whose receive host auth has this
     * address and login, or null.
     */
    public static Account findExistingAccount(Context context, long allowAccountId, String address, String login) {
        try (Cursor auths = context.getContentResolver().query(HostAuth.CONTENT_URI, new String[] {"_id"},
                "address = ? AND login = ?", new String[] {address, login}, null)) {
            while (auths != null && auths.moveToNext()) {
                try (Cursor accounts = context.getContentResolver().query(Account.CONTENT_URI, null,
                        "hostAuthKeyRecv = ? AND _id != ?",
                        new String[] {Long.toString(auths.getLong(0)), Long.toString(allowAccountId)}, null)) {
                    if (accounts != null && accounts.moveToFirst()) {
                        Account account = new Account();
                        account.restore(accounts);
                        return account;
                    }
                }
            }
        }
        return null;
    }
}
