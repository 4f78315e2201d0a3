package net.quaritor.mobicontrol.androidplus.telephony;

import net.quaritor.mobicontrol.exceptions.SotiMdmException;

/**
 * Reads and switches mobile data.
 */
public interface TelephonyServiceManager {

    boolean getMobileDataEnabled() throws SotiMdmException;

    void setMobileDataEnabled(boolean enabled) throws SotiMdmException;
}
