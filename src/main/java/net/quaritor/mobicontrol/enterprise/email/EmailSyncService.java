package net.quaritor.mobicontrol.enterprise.email;

import android.os.Bundle;

import com.android.emailcommon.mail.MessagingException;

/**
 * Validation and folder sync of an e-mail account.
 */
interface EmailSyncService {

    /**
     * Puts the result code, and the protocol version where one is learned, into the bundle.
     */
    void validateAccount(Bundle bundle) throws MessagingException;

    Bundle startFolderSync() throws MessagingException;
}
