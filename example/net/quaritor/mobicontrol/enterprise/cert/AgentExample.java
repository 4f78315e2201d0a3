package net.quaritor.mobicontrol.enterprise.cert;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.exchange.adapter.FolderSyncParser;

import net.quaritor.mobicontrol.androidplus.ops.AppOpsServiceManager;
import net.quaritor.mobicontrol.androidplus.ops.AppOpsServiceProvider;
import net.quaritor.mobicontrol.androidplus.permission.NotificationListenerPermissionGrantManager;
import net.quaritor.mobicontrol.androidplus.permission.SotiNotificationListenerPermissionGrantManagerProvider;
import net.quaritor.mobicontrol.androidplus.telephony.TelephonyManagerProvider;
import net.quaritor.mobicontrol.androidplus.telephony.TelephonyServiceManager;
import net.quaritor.mobicontrol.enterprise.appcontrol.AppPropertyInfo.AppStatus;
import net.quaritor.mobicontrol.enterprise.appcontrol.database.AppPropertyDBUtils;
import net.quaritor.mobicontrol.enterprise.email.EasEmailAccountInfo;
import net.quaritor.mobicontrol.enterprise.email.EmailAccountManager;
import net.quaritor.mobicontrol.enterprise.email.EmailServiceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.EasServer;
import standin.EmailProvider;

/**
 * Plays the agent's part once for each manager, under Robolectric, and prints what came back.
 * Run it with: mvn -q test -Dtest=AgentExample
 */
@RunWith(RobolectricTestRunner.class)
public class AgentExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String me = context.getPackageName();

        AppOpsServiceManager appOps = new AppOpsServiceProvider(context).get();
        appOps.setAppOpsPermissionMode("android:camera", AppOpsManager.MODE_IGNORED, me);
        System.out.println("App Ops: packages holding android:camera " + appOps.getAppOpsPackageList("android:camera"));

        TelephonyServiceManager telephony = new TelephonyManagerProvider(context).get();
        telephony.setMobileDataEnabled(false);
        System.out.println("Mobile data: enabled " + telephony.getMobileDataEnabled());

        NotificationListenerPermissionGrantManager listeners =
                new SotiNotificationListenerPermissionGrantManagerProvider(context).get();
        ComponentName listener = new ComponentName(me, me + ".Listener");
        System.out.println("Notification listener: granted " + listeners.grantNotificationListenerPermission(listener)
                + ", has access " + listeners.checkNotificationListenerPermission(listener));

        AppPropertyDBUtils.setAppStatus(context, "com.example.game", AppStatus.BLOCKED);
        System.out.println("App property: com.example.game is " + AppPropertyDBUtils.getAppStatus(context, "com.example.game"));

        KeyStoreHelper keyStore = new KeyStoreHelper();
        new KeyPairHelper(keyStore, Process.myUid(), 0).putKeyPair("-----BEGIN PRIVATE KEY-----".getBytes(), "vpn".getBytes());
        System.out.println("Key pair: PKEY_MAP holds " + keyStore.getKeyValueRaw("PKEY_MAP").length + " bytes");

        // The Email app's provider holds an account on an EAS server; the agent makes it the default.
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        try (EasServer server = new EasServer("jane", "secret", "12.1,14.1",
                new String[] {"1", "0", "Inbox", "2"}, new String[] {"2", "0", "Contacts", "9"})) {
            HostAuth auth = new HostAuth();
            auth.mAddress = server.getAddress();
            auth.setLogin("jane", "secret");
            auth.save(context);
            Account account = new Account();
            account.mEmailAddress = "jane@example.com";
            account.mHostAuthKeyRecv = auth.mId;
            account.save(context);

            EasEmailAccountInfo info = new EasEmailAccountInfo();
            info.emailAddress = "jane@example.com";
            info.accountType = "com.android.exchange";
            info.password = "secret";
            info.isDefault = true;
            EmailAccountManager email = new EmailServiceProvider(context, new Handler(Looper.getMainLooper()),
                    new KeyChainManagerProvider(context).get()).get();
            System.out.println("E-mail: account modified " + email.modifyAccount(info));
            try (Cursor mailboxes = context.getContentResolver().query(FolderSyncParser.MAILBOX_URI,
                    new String[] {"displayName"}, null, null, "_id")) {
                while (mailboxes.moveToNext()) {
                    System.out.println("E-mail: folder synced " + mailboxes.getString(0));
                }
            }
        }
    }
}
