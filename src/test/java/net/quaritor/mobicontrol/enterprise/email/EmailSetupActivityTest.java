/*
 * Drives EmailSetupActivity under Robolectric with an EAS account info extra and waits for it to
 * start an account chooser for a result. It checks the account and the add-account options passed
 * to that chooser. It then feeds a result code back and reads the code carried by the last
 * broadcast. Cancelled and OK outcomes are both checked, as is finishing at once when there are no
 * extras.
 */
package net.quaritor.mobicontrol.enterprise.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EmailSetupActivityTest {

    /**
     * Returns the result-code extra of the last broadcast, or 99 when that extra is absent, so a
     * missing extra fails either assertion in broadcastsChooserOutcome.
     */
    private static int setUpWithResult(int resultCode) throws Exception {
        BaseEmailAccountInfo info = new EasEmailAccountInfo();
        info.emailAddress = "user@example.com";
        info.accountType = "com.android.exchange";
        info.password = "secret";
        info.isSyncContacts = true;
        Activity activity = Robolectric.buildActivity(EmailSetupActivity.class,
                new Intent().putExtra("accountInfo", info)).create().get();
        ShadowActivity shadow = shadowOf(activity);
        // The chooser may only be started after queued main-looper work runs, so this polls up to
        // 500 times, idling the looper and sleeping 10 ms each time (about 5 s at most); if
        // nothing was started, the next line yields null and the test fails with a
        // NullPointerException.
        for (int i = 0; i < 500 && shadow.peekNextStartedActivityForResult() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        Bundle options = chooser.intent.getBundleExtra("addAccountOptions");
        assertEquals(info.emailAddress, ((android.accounts.Account) chooser.intent.getParcelableExtra("selectedAccount")).name);
        assertEquals("user@example.com", options.getString(EmailSetupActivity.OPTIONS_USERNAME));
        assertEquals("secret", options.getString(EmailSetupActivity.OPTIONS_PASSWORD));
        assertTrue(options.getBoolean(EmailSetupActivity.OPTIONS_CONTACTS_SYNC_ENABLED));

        // receiveResult hands this code to the activity as the chooser's result, which should make
        // it finish and send its broadcast.
        shadow.receiveResult(chooser.intent, resultCode, null);
        assertTrue(activity.isFinishing());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast is taken because this helper runs twice in one test, and the
        // application's broadcast list still holds the first call's intent.
        Intent result = sent.get(sent.size() - 1);
        assertEquals("net.quaritor.mobicontrol.enterprise.EMAIL_CREATE_ACTION", result.getAction());
        return result.getIntExtra(EmailNotifier.EXTRA_RESULT_CODE, 99);
    }

    @Test
    public void broadcastsChooserOutcome() throws Exception {
        // A cancelled chooser must map to UNSPECIFIED_EXCEPTION's native code, and OK to
        // NO_ERROR's.
        assertEquals(EmailErrorCode.UNSPECIFIED_EXCEPTION.getNativeError(), setUpWithResult(Activity.RESULT_CANCELED));
        assertEquals(EmailErrorCode.NO_ERROR.getNativeError(), setUpWithResult(Activity.RESULT_OK));
    }

    @Test
    public void finishesWithoutExtras() {
        // Without an "accountInfo" extra the activity is expected to be finishing as soon as
        // create returns.
        assertTrue(Robolectric.buildActivity(EmailSetupActivity.class).create().get().isFinishing());
    }
}
