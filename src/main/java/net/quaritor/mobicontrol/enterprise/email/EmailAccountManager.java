package net.quaritor.mobicontrol.enterprise.email;

import android.os.RemoteException;

/**
 * Changes e-mail accounts that already exist on the device.
 */
public interface EmailAccountManager {

    /**
     * Returns false when no account has the info's address or the change failed.
     */
    boolean modifyAccount(BaseEmailAccountInfo accountInfo) throws RemoteException;
}
