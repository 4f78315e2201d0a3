/*
 * Checks EmailAccountManager.modifyAccount from EmailServiceProvider against an account stored for
 * a local EAS server. Changing the default flag saves it, runs a folder sync, sets contacts
 * syncable and sends a result broadcast. Changing the password saves it without a folder sync.
 * Both cases request a manual, expedited sync through the main looper after a delay. An unknown
 * address is refused. At level 19 the provider returns NopLegacyAccountManager, which reports
 * success without saving the flag.
 */
package net.quaritor.mobicontrol.enterprise.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.Utility;
import com.android.exchange.adapter.FolderSyncParser;

import java.time.Duration;
import java.util.List;

import net.quaritor.mobicontrol.enterprise.cert.KeyChainManagerProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import standin.EasServer;
import standin.EmailProvider;

@RunWith(RobolectricTestRunner.class)
public class EmailAccountManagerTest {
    /**
     * Account type used both in the modify request and for the platform account whose sync
     * settings are checked.
     */
    private static final String TYPE = "com.android.exchange";
    private final Context context = RuntimeEnvironment.getApplication();
    private final android.accounts.Account amAccount = new android.accounts.Account("user@example.com", TYPE);
    private EasServer server;

    /**
     * Every test starts with the provider registered, the server running with the shared folder
     * rows, and one stored account logging in as user/secret.
     */
    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        server = new EasServer("user", "secret", "2.5,12.0,14.1", EasSyncServiceTest.FOLDERS);
        EasSyncServiceTest.storeAccount(context, server.getAddress());
    }

    /**
     * Closes the server and puts SDK_INT back to 35, which kitKatManagerKeepsDefaultFlag lowers.
     */
    @After
    public void tearDown() {
        server.close();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /**
     * The provider gets a Handler on the main looper, where the delayed sync request lands. That
     * is why the tests advance that looper.
     */
    private EmailAccountManager manager() {
        return new EmailServiceProvider(context, new Handler(Looper.getMainLooper()),
                new KeyChainManagerProvider(context).get()).get();
    }

    private static EasEmailAccountInfo info(boolean isDefault, String password) {
        EasEmailAccountInfo info = new EasEmailAccountInfo();
        info.emailAddress = "user@example.com";
        info.accountType = TYPE;
        info.password = password;
        info.isDefault = isDefault;
        info.isSyncContacts = true;
        return info;
    }

    private Account stored() {
        // Looks the stored account up by server address and login, so it sees what modifyAccount
        // saved.
        return Utility.findExistingAccount(context, -1, server.getAddress(), "user");
    }

    private List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    /**
     * No sync request exists right after modifyAccount returns. After the main looper advances
     * five seconds, exactly one request is seen, carrying the manual and expedited extras.
     */
    private void assertSyncRequestedAfterFiveSeconds() {
        assertEquals(0, ShadowContentResolver.getStatus(amAccount, EmailContent.AUTHORITY, true).syncRequests);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(amAccount, EmailContent.AUTHORITY);
        assertEquals(1, sync.syncRequests);
        assertTrue(sync.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        assertTrue(sync.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));
    }

    @Test
    public void defaultFlagChangeSavesAndSyncsFolders() throws Exception {
        // The stored account is not the default, so asking for default is a change, and it leads
        // to a folder sync that stores three mailboxes.
        assertTrue(manager().modifyAccount(info(true, "secret")));

        assertTrue(stored().mIsDefault);
        assertEquals(3, EasSyncServiceTest.count(context, FolderSyncParser.MAILBOX_URI));
        // Only isSyncContacts is set, so contacts is syncable at 1 while calendar stays at zero or
        // below.
        assertEquals(1, ContentResolver.getIsSyncable(amAccount, "com.android.contacts"));
        assertTrue(ContentResolver.getIsSyncable(amAccount, "com.android.calendar") <= 0);
        // The last broadcast is the modify result, with NO_ERROR in its result-code extra.
        Intent result = broadcasts().get(broadcasts().size() - 1);
        assertEquals("net.quaritor.mobicontrol.enterprise.EMAIL_MODIFY_ACTION", result.getAction());
        assertEquals(EmailErrorCode.NO_ERROR.getNativeError(), result.getIntExtra(EmailNotifier.EXTRA_RESULT_CODE, 0));
        assertSyncRequestedAfterFiveSeconds();
    }

    @Test
    public void passwordChangeSavesAndSyncsWithoutFolderSync() throws Exception {
        // Only the password differs from what is stored, so no folder sync runs and no mailbox
        // rows appear.
        assertTrue(manager().modifyAccount(info(false, "changed")));

        Account account = stored();
        assertEquals(0, EasSyncServiceTest.count(context, FolderSyncParser.MAILBOX_URI));
        assertSyncRequestedAfterFiveSeconds();
        // Reads the password column of the first HostAuth row, the only one setUp stored, to check
        // the new password was saved.
        try (android.database.Cursor auth = context.getContentResolver().query(
                com.android.emailcommon.provider.HostAuth.CONTENT_URI, new String[] {"password"}, null, null, null)) {
            auth.moveToFirst();
            assertEquals("changed", auth.getString(0));
        }
        assertFalse(account.mIsDefault);
    }

    @Test
    public void unknownAddressIsRefused() throws Exception {
        // No stored account has this address, so modifyAccount returns false and sends no
        // broadcast.
        EasEmailAccountInfo info = info(true, "secret");
        info.emailAddress = "nobody@example.com";
        assertFalse(manager().modifyAccount(info));
        assertTrue(broadcasts().isEmpty());
    }

    @Test
    public void kitKatManagerKeepsDefaultFlag() throws Exception {
        // At level 19 the provider returns the legacy no-op manager, which returns true but leaves
        // the stored default flag false.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        EmailAccountManager manager = manager();
        assertTrue(manager instanceof NopLegacyAccountManager);
        assertTrue(manager.modifyAccount(info(true, "secret")));
        assertFalse(stored().mIsDefault);
    }
}
