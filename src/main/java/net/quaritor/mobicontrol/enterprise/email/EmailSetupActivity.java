/*
 * Asks the platform account chooser to add the account described by the BaseEmailAccountInfo in
 * the "accountInfo" extra, then broadcasts the outcome. onCreate stores the info and starts a
 * background task, which builds the chooser intent with the credentials and sync flags and starts
 * it for a result. onActivityResult turns the result into an error code, sends it with the
 * email-create action and finishes. When the intent has no extras, the activity finishes at once.
 */
package net.quaritor.mobicontrol.enterprise.email;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Slog;

@TargetApi(14)
public class EmailSetupActivity extends Activity {
    /**
     * Keys of the options bundle that goes to the chooser as its add-account options.
     */
    public static final String OPTIONS_EMAIL_SYNC_ENABLED = "email";
    public static final String OPTIONS_CONTACTS_SYNC_ENABLED = "contacts";
    public static final String OPTIONS_CALENDAR_SYNC_ENABLED = "calendar";
    public static final String OPTIONS_USERNAME = "username";
    public static final String OPTIONS_PASSWORD = "password";

    /**
     * Request code that ties the chooser's result back to this activity in onActivityResult.
     */
    private static final int ACCOUNT_CODE = 703162;
    /**
     * Set in onCreate and read again in onActivityResult, which needs the address and type for the
     * notification.
     */
    private BaseEmailAccountInfo emailAccountInfo;

    private static Bundle createAuthenticationBundle(final BaseEmailAccountInfo emailAccountInfo) {
        Bundle options = new Bundle();
        options.putString(OPTIONS_USERNAME, emailAccountInfo.emailAddress);
        options.putString(OPTIONS_PASSWORD, emailAccountInfo.password);
        // Email sync is always requested; contacts and calendar sync follow the account info.
        options.putBoolean(OPTIONS_EMAIL_SYNC_ENABLED, true);
        options.putBoolean(OPTIONS_CONTACTS_SYNC_ENABLED, emailAccountInfo.isSyncContacts);
        options.putBoolean(OPTIONS_CALENDAR_SYNC_ENABLED, emailAccountInfo.isSyncCalendar);
        return options;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.emailAccountInfo = extras.getParcelable("accountInfo");
            // Returns so that the finish below runs only when there are no extras; otherwise
            // finishing is left to onActivityResult.
            new EmailAccountChooserTask().execute(emailAccountInfo);
            return;
        }
        finish();
    }

    @Override
    protected void onActivityResult(final int reqCode, final int resultCode, final Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        Slog.v("soti-mdm-service", String.format("[%s][onActivityResult] +++ reqCode=%s, resultCode=%s, data=%s",
                getClass().getName(),
                reqCode,
                resultCode,
                data));
        int result = EmailErrorCode.NO_ERROR.getNativeError();
        // Only a cancel on this request code counts as a failure. RESULT_OK, or any other request
        // code, reports NO_ERROR.
        if (reqCode == ACCOUNT_CODE && resultCode == Activity.RESULT_CANCELED) {
            result = EmailErrorCode.UNSPECIFIED_EXCEPTION.getNativeError();
        }
        EmailNotifier.notifyResult(this, EmailNotifier.createResultIntent(emailAccountInfo.emailAddress, emailAccountInfo.accountType, result), "net.quaritor.mobicontrol.enterprise.EMAIL_CREATE_ACTION");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Slog.v("soti-mdm-service", String.format("[%s][onDestroy]", getClass().getName()));
    }

    @SuppressLint("StaticFieldLeak")
    private class EmailAccountChooserTask extends AsyncTask<BaseEmailAccountInfo, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final BaseEmailAccountInfo... params) {
            return launchAccountChooser(params);
        }

        protected Boolean launchAccountChooser(final BaseEmailAccountInfo... infos) {
            // Preselects the given address and type, offers only that account type, and does not
            // force the prompt. The options bundle is passed as the add-account options.
            final Intent chooseAccountIntent = AccountManager.newChooseAccountIntent(
                    new Account(emailAccountInfo.emailAddress, emailAccountInfo.accountType),
                    null,
                    new String[]{emailAccountInfo.accountType},
                    false,
                    null,
                    null,
                    null,
                    createAuthenticationBundle(emailAccountInfo));
            // Started through the outer activity so that the chooser's result comes back to its
            // onActivityResult.
            startActivityForResult(chooseAccountIntent, ACCOUNT_CODE);
            return true;
        }
    }
}
