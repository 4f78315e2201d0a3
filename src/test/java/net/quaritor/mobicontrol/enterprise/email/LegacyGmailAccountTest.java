/*
 * Checks that LegacyGmailAccount stores an account, its receive and send host auths and one shared
 * credential under the Gmail provider authority, and that LegacyGmailHostAuth loads the bundled CA
 * certificate. The save test registers EmailProvider for that authority, runs both init methods,
 * saves, and then reads each table back in id order. The static CONTENT_URI fields of EmailContent
 * and HostAuth are captured when the test instance is built and written back after each test, so
 * whatever the init calls set does not carry into later tests.
 */
package net.quaritor.mobicontrol.enterprise.email;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Credential;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.EmailProvider;

@RunWith(RobolectricTestRunner.class)
public class LegacyGmailAccountTest {
    /**
     * query appends a table name to this base, e.g. "credential" or "hostauth".
     */
    private static final String GMAIL = "content://com.google.android.gm.email.provider/";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test, so these hold the URIs as they were before that test
     * ran.
     */
    private final Uri emailContentUri = EmailContent.CONTENT_URI;
    private final Uri hostAuthUri = HostAuth.CONTENT_URI;

    @After
    public void restoreUris() {
        EmailContent.CONTENT_URI = emailContentUri;
        HostAuth.CONTENT_URI = hostAuthUri;
    }

    /**
     * Both host auths get the same login and the same access token, so their credentials are
     * equal; the test expects exactly one credential row, which means the save must share it.
     */
    private static HostAuth hostAuth(String protocol) {
        HostAuth auth = new HostAuth();
        auth.mProtocol = protocol;
        auth.setLogin("user@gmail.com", "secret");
        auth.mCredential = new Credential();
        auth.mCredential.mAccessToken = "token";
        return auth;
    }

    private Cursor query(String table) {
        // Sorting by _id makes the first row the first inserted, so the receive host auth comes
        // before the send one.
        return context.getContentResolver().query(Uri.parse(GMAIL + table), null, null, null, "_id");
    }

    @Test
    public void savesAccountWithHostAuthsInOneBatch() {
        Robolectric.setupContentProvider(EmailProvider.class, "com.google.android.gm.email.provider");
        LegacyGmailAccount.initAccount();
        LegacyGmailHostAuth.initHostAuth();
        Account account = new Account();
        account.mEmailAddress = "user@gmail.com";
        account.mHostAuthRecv = hostAuth("imap");
        account.mHostAuthSend = hostAuth("smtp");
        LegacyGmailAccount legacy = new LegacyGmailAccount(account);

        Uri uri = legacy.save(context);
        // The returned URI is the account row's, whose last segment became legacy.mId.
        assertEquals(Uri.parse(GMAIL + "account/" + legacy.mId), uri);
        try (Cursor credentials = query("credential"); Cursor auths = query("hostauth"); Cursor accounts = query("account")) {
            assertEquals(1, credentials.getCount());
            credentials.moveToFirst();
            assertEquals(2, auths.getCount());
            auths.moveToFirst();
            HostAuth recv = new HostAuth();
            recv.restore(auths);
            // The receive protocol is stored as "gLegacyImap", not the "imap" it was given.
            assertEquals("gLegacyImap", recv.mProtocol);
            // Column 0 of the credential row is assumed to be _id.
            assertEquals(credentials.getLong(0), recv.mCredentialKey);
            assertEquals(legacy.mHostAuthKeyRecv, recv.mId);
            auths.moveToNext();
            // The second (send) row must point at the same single credential.
            assertEquals(credentials.getLong(0), auths.getLong(auths.getColumnIndexOrThrow("credentialKey")));
            assertEquals(legacy.mHostAuthKeySend, auths.getLong(0));
            accounts.moveToFirst();
            Account stored = new Account();
            stored.restore(accounts);
            assertEquals(legacy.mHostAuthKeyRecv, stored.mHostAuthKeyRecv);
            assertEquals(legacy.mHostAuthKeySend, stored.mHostAuthKeySend);
        }
        // The account already has an id, so saving again must throw UnsupportedOperationException.
        try {
            legacy.save(context);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void loadsBundledServerCertificate() throws Exception {
        LegacyGmailHostAuth auth = new LegacyGmailHostAuth(new HostAuth());
        auth.updateServerCert(context);
        // The path is relative, so this passes only when tests run from the module root where
        // src/main/assets lives.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/gmailCA.der")), auth.mServerCert);
    }
}
