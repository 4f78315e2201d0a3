/*
 * Copies an emailcommon Account into an entity stored in the Gmail app's email provider, and
 * inserts it there. The constructor copies the fields and wraps both host auths in
 * LegacyGmailHostAuth. The constructor and restore copy the static CONTENT_URI into mBaseUri, so
 * initAccount should run first for them to point at that provider. save inserts the credentials,
 * the host auths and the account in one batch, links the rows through back references, and then
 * records the new row ids. toContentValues and restore map the same fifteen fields; restore reads
 * them by fixed column position.
 */
package net.quaritor.mobicontrol.enterprise.email;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.RemoteException;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;

import java.util.ArrayList;

/**
 * Account settings. Uses {@link com.android.emailcommon.provider.Account}.
 *
 */
public class LegacyGmailAccount extends EmailContent //NOSONAR
{
    public static final String TABLE_NAME = "Account";

    public String mDisplayName;
    public String mEmailAddress;
    public String mSyncKey;
    public int mSyncLookback;
    public int mSyncInterval;
    public long mHostAuthKeyRecv;
    public long mHostAuthKeySend;
    public int mFlags;
    public String mSenderName;
    public String mSignature;
    public long mPolicyKey;
    public String mProtocolVersion;
    public String mSecuritySyncKey;
    public long mPingDuration;
    /**
     * Transient and left out of toContentValues; only save writes them, as separate rows.
     */
    public transient LegacyGmailHostAuth mHostAuthRecv;
    public transient LegacyGmailHostAuth mHostAuthSend;
    private String mRingtoneUri;

    public LegacyGmailAccount(final Account account) {
        mBaseUri = LegacyGmailAccount.CONTENT_URI;
        mDisplayName = account.mDisplayName;
        mEmailAddress = account.mEmailAddress;
        mSyncKey = account.mSyncKey;
        mSyncLookback = account.mSyncLookback;
        mSyncInterval = account.mSyncInterval;
        mHostAuthKeyRecv = account.mHostAuthKeyRecv;
        mHostAuthKeySend = account.mHostAuthKeySend;
        // A fixed value is stored here instead of account.mFlags.
        mFlags = 2816;
        mSenderName = account.mSenderName;
        // The ringtone is the system default notification sound and is not copied from the source
        // account.
        mRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
        mProtocolVersion = account.mProtocolVersion;
        mSecuritySyncKey = account.mSecuritySyncKey;
        mSignature = account.mSignature;
        mPolicyKey = account.mPolicyKey;
        mPingDuration = account.mPingDuration;
        // The source's host auths must both be non-null, since the wrapper constructor reads their
        // fields.
        mHostAuthRecv = new LegacyGmailHostAuth(account.mHostAuthRecv);
        mHostAuthSend = new LegacyGmailHostAuth(account.mHostAuthSend);
    }

    public static void initAccount() {
        // dynamically determine URI when first instantiated
        LegacyGmailAccount.CONTENT_URI = Uri.parse("content://com.google.android.gm.email.provider/account");
    }

    /**
     * Takes the second path segment as the id. For example, a URI whose path is /account/42 gives
     * segments "account" and "42", so the result is 42. A non-numeric segment throws
     * NumberFormatException.
     */
    private static long parseIdFromUri(final Uri uri) {
        return Long.parseLong(uri.getPathSegments().get(1));
    }

    @Override
    public ContentValues toContentValues() {
        // The id and the host auth objects are not included; the host auth rows are written only
        // by save.
        ContentValues values = new ContentValues();
        values.put("displayName", mDisplayName);
        values.put("emailAddress", mEmailAddress);
        values.put("syncKey", mSyncKey);
        values.put("syncLookback", mSyncLookback);
        values.put("syncInterval", mSyncInterval);
        values.put("hostAuthKeyRecv", mHostAuthKeyRecv);
        values.put("hostAuthKeySend", mHostAuthKeySend);
        values.put("flags", mFlags);
        values.put("senderName", mSenderName);
        values.put("ringtoneUri", mRingtoneUri);
        values.put("protocolVersion", mProtocolVersion);
        values.put("securitySyncKey", mSecuritySyncKey);
        values.put("signature", mSignature);
        values.put("policyKey", mPolicyKey);
        values.put("pingDuration", mPingDuration);
        return values;
    }

    @Override
    public void restore(Cursor cursor) {
        // Expects the id in column 0, then the fields at columns 1 to 15 in the same order as
        // toContentValues. The host auth objects are not restored.
        mId = cursor.getLong(0);
        mBaseUri = LegacyGmailAccount.CONTENT_URI;
        mDisplayName = cursor.getString(1);
        mEmailAddress = cursor.getString(2);
        mSyncKey = cursor.getString(3);
        mSyncLookback = cursor.getInt(4);
        mSyncInterval = cursor.getInt(5);
        mHostAuthKeyRecv = cursor.getLong(6);
        mHostAuthKeySend = cursor.getLong(7);
        mFlags = cursor.getInt(8);
        mSenderName = cursor.getString(9);
        mRingtoneUri = cursor.getString(10);
        mProtocolVersion = cursor.getString(11);
        mSecuritySyncKey = cursor.getString(12);
        mSignature = cursor.getString(13);
        mPolicyKey = cursor.getLong(14);
        mPingDuration = cursor.getLong(15);
    }

    @Override
    public String toString() {
        // Gives "[protocol:displayName:email:sender]"; the protocol part is left out when there is
        // no receive host auth, and null fields become empty. For example, display name "Work"
        // with everything else null gives "[Work::]".
        final StringBuilder sb = new StringBuilder("[");
        if (mHostAuthRecv != null && mHostAuthRecv.mProtocol != null) {
            sb.append(mHostAuthRecv.mProtocol);
            sb.append(':');
        }
        if (mDisplayName != null) {
            sb.append(mDisplayName);
        }
        sb.append(':');
        if (mEmailAddress != null) {
            sb.append(mEmailAddress);
        }
        sb.append(':');
        if (mSenderName != null) {
            sb.append(mSenderName);
        }
        sb.append(']');
        return sb.toString();
    }

    @Override
    protected Uri getContentNotificationUri() {
        return CONTENT_URI;
    }

    @Override
    public Uri save(final Context context) {
        if (isSaved()) {
            // save only inserts; an entity that already reports itself saved is rejected.
            throw new UnsupportedOperationException();
        }
        if (this.mHostAuthRecv == null && mHostAuthSend == null) {
            // With no host auths there is nothing to link, so the base class does a single insert.
            return super.save(context);
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Counts the operations queued so far, so it is always the batch index of the next
        // operation and of its result.
        int backRef = 0;

        // Create the Receive HostAuth
        int recvAuthIndex = -1;
        int recvCredentialIndex = -1;
        if (this.mHostAuthRecv != null) {
            recvCredentialIndex = -1;
            if (this.mHostAuthRecv.mCredential != null) {
                // Create the Receive Credential
                ops.add(ContentProviderOperation
                        .newInsert(this.mHostAuthRecv.mCredential.mBaseUri)
                        .withValues(this.mHostAuthRecv.mCredential.toContentValues())
                        .build());
                // Records the credential insert's index; the host auth below refers back to its
                // result to get the new row id.
                recvCredentialIndex = backRef++;
            }
            recvAuthIndex = backRef;
            ContentProviderOperation.Builder b =
                    ContentProviderOperation.newInsert(this.mHostAuthRecv.mBaseUri).
                            withValues(this.mHostAuthRecv.toContentValues());
            if (recvCredentialIndex >= 0) {
                ContentValues cv = new ContentValues();
                cv.put("credentialKey", recvCredentialIndex);
                // When the batch is applied, the back reference fills credentialKey with the id of
                // the row inserted at recvCredentialIndex.
                b.withValueBackReferences(cv);
            }
            ops.add(b.build());
            ++backRef;
        }

        // Create the Send HostAuth
        int sendAuthIndex = -1;
        int sendCredentialIndex = -1;
        if (mHostAuthSend != null) {
            sendCredentialIndex = -1;
            if (mHostAuthSend.mCredential != null) {
                // When the send credential equals the receive credential, the send host auth
                // reuses the receive credential row instead of inserting a second one.
                if (this.mHostAuthRecv.mCredential != null &&
                        this.mHostAuthRecv.mCredential.equals(mHostAuthSend.mCredential)) {
                    sendCredentialIndex = recvCredentialIndex;
                } else {
                    // Create the Send Credential
                    sendCredentialIndex = backRef++;
                    ops.add(ContentProviderOperation
                            .newInsert(mHostAuthSend.mCredential.mBaseUri).withValues(
                                    mHostAuthSend.mCredential.toContentValues()).build());
                }
            }
            sendAuthIndex = backRef;
            ContentProviderOperation.Builder b =
                    ContentProviderOperation.newInsert(mHostAuthSend.mBaseUri).
                            withValues(mHostAuthSend.toContentValues());
            if (sendCredentialIndex >= 0) {
                ContentValues cv = new ContentValues();
                cv.put("credentialKey", sendCredentialIndex);
                b.withValueBackReferences(cv);
            }
            ops.add(b.build());
            ++backRef;
        }

        // The account's hostAuthKeyRecv and hostAuthKeySend point back at the host auth inserts.
        // For example, with two distinct credentials the order is: 0 receive credential, 1 receive
        // auth (pointing to 0), 2 send credential, 3 send auth (pointing to 2), 4 account
        // (pointing to 1 and 3).
        ContentValues cv = null;
        if ((recvAuthIndex >= 0) || (sendAuthIndex >= 0)) {
            cv = new ContentValues();
            if (recvAuthIndex >= 0) {
                cv.put("hostAuthKeyRecv", recvAuthIndex);
            }
            if (sendAuthIndex >= 0) {
                cv.put("hostAuthKeySend", sendAuthIndex);
            }
        }

        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(mBaseUri)
                .withValues(toContentValues());
        if (cv != null) {
            b.withValueBackReferences(cv);
        }
        // The account insert is queued last, at index backRef.
        ops.add(b.build());

        try {
            ContentProviderResult[] res =
                    context.getContentResolver().applyBatch("com.google.android.gm.email.provider", ops);
            if (recvAuthIndex >= 0) {
                mHostAuthKeyRecv = parseIdFromUri(res[recvAuthIndex].uri);
                mHostAuthRecv.mId = mHostAuthKeyRecv;
            }
            if (sendAuthIndex >= 0) {
                mHostAuthKeySend = parseIdFromUri(res[sendAuthIndex].uri);
                mHostAuthSend.mId = mHostAuthKeySend;
            }
            // res[backRef] is the account insert, because nothing is queued after it.
            Uri u = res[backRef].uri;
            mId = parseIdFromUri(u);
            return u;
        } catch (RemoteException e) {
            return null;
        } catch (OperationApplicationException e) {
            return null;
        }
    }
}
