package net.quaritor.mobicontrol.enterprise.email;

import android.content.Context;
import android.content.Intent;

/**
 * Broadcasts the outcome of e-mail account operations to the agent.
 */
final class EmailNotifier {
    static final String EXTRA_EMAIL_ADDRESS = "emailAddress";
    static final String EXTRA_ACCOUNT_TYPE = "accountType";
    static final String EXTRA_RESULT_CODE = "resultCode";
    static final String EMAIL_FOLDER_SYNC_ACTION = "net.quaritor.mobicontrol.enterprise.EMAIL_FOLDER_SYNC_ACTION";

    private EmailNotifier() {
    }

    static void notifyResult(Context context, Intent intent, String action) {
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

    static Intent createResultIntent(String emailAddress, String accountType, int resultCode) {
        return new Intent()
                .putExtra(EXTRA_EMAIL_ADDRESS, emailAddress)
                .putExtra(EXTRA_ACCOUNT_TYPE, accountType)
                .putExtra(EXTRA_RESULT_CODE, resultCode);
    }

    /**
     * Policies are an Exchange ActiveSync feature.
     */
    static boolean shouldApplyPolicy(BaseEmailAccountInfo accountInfo) {
        return accountInfo instanceof EasEmailAccountInfo;
    }

    static void onFolderSyncCompleted(Context context, String accountType) {
        notifyResult(context, new Intent().putExtra(EXTRA_ACCOUNT_TYPE, accountType), EMAIL_FOLDER_SYNC_ACTION);
    }
}
