/*
 * Runs EasSyncService and EmailServiceProxy against a local EAS server and small HttpServer
 * instances on the loopback address, with EmailProvider registered for the email content
 * authority. Each test stores an account whose receive host auth points at a server. It then
 * checks the result code and protocol version written to a Bundle, and the rows left in the
 * provider. validateAccount and the proxy run through MainLooper.callOffMain, while
 * startFolderSync is called directly. storeAccount, plainServer, count and FOLDERS are
 * package-visible and reused by EmailAccountManagerTest.
 */
package net.quaritor.mobicontrol.enterprise.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.service.HostAuthCompat;
import com.android.exchange.adapter.FolderSyncParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import net.quaritor.mobicontrol.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.EasServer;
import standin.EmailProvider;
import standin.ExchangeEmailService;

@RunWith(RobolectricTestRunner.class)
public class EasSyncServiceTest {
    /**
     * Three folder rows handed to EasServer; a successful sync stores three mailbox rows.
     */
    static final String[][] FOLDERS = {{"1", "0", "Inbox", "2"}, {"2", "0", "Sent Items", "5"}, {"3", "0", "Calendar", "8"}};
    private final Context context = RuntimeEnvironment.getApplication();
    private EasServer server;

    /**
     * Registers the provider before every test, so Account, HostAuth and mailbox writes have
     * somewhere to go.
     */
    @Before
    public void registerProvider() {
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
    }

    /**
     * Tests that start their own HttpServer stop it themselves. Only the shared server field is
     * closed here, and it stays null in tests that never set it.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    /** Stores an account whose receive host auth logs in to the server as user/secret. */
    static Account storeAccount(Context context, String serverAddress) {
        // The host auth is saved first, so its mId exists before the account refers to it through
        // mHostAuthKeyRecv.
        HostAuth auth = new HostAuth();
        auth.mProtocol = "eas";
        auth.mAddress = serverAddress;
        auth.setLogin("user", "secret");
        auth.save(context);
        // The account also keeps the HostAuth object itself, and a later test changes the password
        // on this in-memory copy.
        Account account = new Account();
        account.mEmailAddress = "user@example.com";
        account.mHostAuthKeyRecv = auth.mId;
        account.mHostAuthRecv = auth;
        account.save(context);
        return account;
    }

    /** Answers OPTIONS with optionsStatus, with the EAS headers or without, and every POST with postStatus. */
    static HttpServer plainServer(int optionsStatus, boolean easHeaders, int postStatus) throws java.io.IOException {
        // Port 0 lets the system choose a free port, which callers read back through getAddress. A
        // backlog of 0 takes the system default.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", exchange -> {
            boolean options = "OPTIONS".equals(exchange.getRequestMethod());
            if (options && easHeaders) {
                exchange.getResponseHeaders().add("MS-ASProtocolVersions", "14.1");
                exchange.getResponseHeaders().add("MS-ASProtocolCommands", "FolderSync");
            }
            // A length of -1 sends no body, so only the status and any EAS headers reach the
            // client.
            exchange.sendResponseHeaders(options ? optionsStatus : postStatus, -1);
            exchange.close();
        });
        plain.start();
        return plain;
    }

    static int count(Context context, android.net.Uri uri) {
        // try-with-resources closes the cursor, and with no selection the count covers every row
        // at uri.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void folderSyncStoresFoldersAndSyncKey() throws Exception {
        server = new EasServer("user", "secret", "2.5,12.0,14.1", FOLDERS);
        Account account = storeAccount(context, server.getAddress());

        // The server offers 2.5, 12.0 and 14.1, and the result names 14.1. The three folders
        // become three mailbox rows, and the stored sync key becomes 1.
        Bundle result = new EasSyncService(context, account, "device").startFolderSync();
        assertEquals(EmailErrorCode.NO_ERROR.getNativeError(), result.getInt("validate_result_code"));
        assertEquals("14.1", result.getString("validate_protocol_version"));
        assertEquals(3, count(context, FolderSyncParser.MAILBOX_URI));
        Account stored = com.android.emailcommon.utility.Utility.findExistingAccount(context, -1, server.getAddress(), "user");
        assertEquals("1", stored.mSyncKey);

        // A second sync with the stored key still leaves three rows, so existing folders are not
        // added again.
        result = new EasSyncService(context, account, "device").startFolderSync();
        assertEquals(EmailErrorCode.NO_ERROR.getNativeError(), result.getInt("validate_result_code"));
        assertEquals(3, count(context, FolderSyncParser.MAILBOX_URI));

        // Only the in-memory password is changed, and the next service built from this account
        // fails authentication with it.
        account.mHostAuthRecv.mPassword = "wrong";
        result = new EasSyncService(context, account, "device").startFolderSync();
        assertEquals(EmailErrorCode.AUTHENTICATION_FAILED.getNativeError(), result.getInt("validate_result_code"));
    }

    @Test
    public void unknownSyncKeyStoresNothing() throws Exception {
        server = new EasServer("user", "secret", "14.1", FOLDERS);
        Account account = storeAccount(context, server.getAddress());
        // An update with no selection writes the stale key into every stored account, here the
        // only one.
        android.content.ContentValues staleKey = new android.content.ContentValues();
        staleKey.put("syncKey", "stale");
        context.getContentResolver().update(Account.CONTENT_URI, staleKey, null, null);

        // A sync key the server does not know gives a folder-sync error, stores no mailboxes and
        // leaves the stale key in place.
        Bundle result = new EasSyncService(context, account, "device").startFolderSync();
        assertEquals(EmailErrorCode.FOLDER_SYNC_ERROR.getNativeError(), result.getInt("validate_result_code"));
        assertEquals(0, count(context, FolderSyncParser.MAILBOX_URI));
        assertEquals("stale", com.android.emailcommon.utility.Utility.findExistingAccount(context, -1, server.getAddress(), "user").mSyncKey);
    }

    @Test
    public void validationFallsBackToOptions() throws Exception {
        // Without 14.1 on offer, validation still succeeds and reports 12.0, the highest version
        // in the server's list.
        server = new EasServer("user", "secret", "2.5,12.0", FOLDERS);
        EasSyncService service = new EasSyncService(context, storeAccount(context, server.getAddress()), "device");
        Bundle result = new Bundle();
        // validateAccount writes into the Bundle it is given, so result is read only after the
        // worker has finished.
        MainLooper.callOffMain(() -> {
            service.validateAccount(result);
            return null;
        });
        assertEquals(EmailErrorCode.NO_ERROR.getNativeError(), result.getInt("validate_result_code"));
        assertEquals("12.0", result.getString("validate_protocol_version"));
    }

    @Test
    public void unreachableServerGivesIoError() throws Exception {
        server = new EasServer("user", "secret", "14.1", FOLDERS);
        EasSyncService service = new EasSyncService(context, storeAccount(context, server.getAddress()), "device");
        // Closing the server after the account is stored leaves an address nothing listens on,
        // which validation reports as an I/O error.
        server.close();
        Bundle result = new Bundle();
        MainLooper.callOffMain(() -> {
            service.validateAccount(result);
            return null;
        });
        assertEquals(EmailErrorCode.IOERROR.getNativeError(), result.getInt("validate_result_code"));

        // A redirect without a location is a protocol error.
        HttpServer plain = plainServer(303, false, 0);
        // The account address is given as loopback host:port, using the port the system picked.
        EasSyncService redirected = new EasSyncService(context, storeAccount(context, "127.0.0.1:" + plain.getAddress().getPort()), "device");
        Bundle protocolError = new Bundle();
        MainLooper.callOffMain(() -> {
            redirected.validateAccount(protocolError);
            return null;
        });
        plain.stop(0);
        assertEquals(EmailErrorCode.IOERROR.getNativeError(), protocolError.getInt("validate_result_code"));
    }

    @Test
    public void failuresAfterGoodOptionsAreNotSuccess() throws Exception {
        // OPTIONS 200 without the EAS headers, then OPTIONS 200 with them and FolderSync 503.
        for (boolean easHeaders : new boolean[] {false, true}) {
            HttpServer plain = plainServer(200, easHeaders, 503);
            // Each pass stores its own account for its own server's port, and neither case may end
            // in NO_ERROR.
            Account account = storeAccount(context, "127.0.0.1:" + plain.getAddress().getPort());
            Bundle result = new EasSyncService(context, account, "device").startFolderSync();
            plain.stop(0);
            assertEquals(EmailErrorCode.UNSPECIFIED_EXCEPTION.getNativeError(), result.getInt("validate_result_code"));
        }
    }

    @Test
    public void unsupportedVersionsFailValidation() throws Exception {
        // With only 1.0 and 2.0 on offer, validateAccount throws MessagingException instead of
        // writing a result code.
        server = new EasServer("user", "secret", "1.0,2.0", FOLDERS);
        EasSyncService service = new EasSyncService(context, storeAccount(context, server.getAddress()), "device");
        try {
            MainLooper.callOffMain(() -> {
                service.validateAccount(new Bundle());
                return null;
            });
            fail();
        } catch (java.util.concurrent.ExecutionException e) {
            assertEquals(MessagingException.class, e.getCause().getClass());
        }
    }

    @Test
    public void validatesThroughBoundEmailService() throws Exception {
        // A host auth holding only a login is enough for the proxy; this test stores no account.
        HostAuth auth = new HostAuth();
        auth.setLogin("user", "secret");
        Bundle unbound = new Bundle();
        // Nothing is registered for this intent yet, so the first validate cannot bind and writes
        // a result code of 0. The default of 99 shows that the key was actually written.
        Intent intent = new Intent("com.android.email.EXCHANGE_INTENT").setPackage("com.android.exchange");
        MainLooper.callOffMain(() -> {
            new EmailServiceProxy(context, intent).validate(unbound, new HostAuthCompat(auth));
            return null;
        });
        assertEquals(0, unbound.getInt("validate_result_code", 99));

        // Mapping the intent to ExchangeEmailService lets the second proxy bind, and its validate
        // reports NO_ERROR.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.exchange", "com.android.exchange.service.EasService"), new ExchangeEmailService());
        Bundle bound = new Bundle();
        MainLooper.callOffMain(() -> {
            new EmailServiceProxy(context, intent).validate(bound, new HostAuthCompat(auth));
            return null;
        });
        assertEquals(EmailErrorCode.NO_ERROR.getNativeError(), bound.getInt("validate_result_code"));
    }
}
