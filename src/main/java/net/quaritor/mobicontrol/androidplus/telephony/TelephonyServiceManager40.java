/*
 * Fallback telephony manager: both mobile data methods throw SotiMdmUnsupportedException, so
 * callers on older devices get an error instead of a value. The constructor fetches the platform
 * TelephonyManager into a protected field that TelephonyServiceManager50 uses when it overrides
 * both methods.
 */
package net.quaritor.mobicontrol.androidplus.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

import net.quaritor.mobicontrol.exceptions.SotiMdmException;
import net.quaritor.mobicontrol.exceptions.SotiMdmUnsupportedException;

import org.jetbrains.annotations.NotNull;

/**
 * A TelephonyServiceManager for Android versions before Lollipop. Used as a
 * base class for other implementations. All methods throw a
 * {@link SotiMdmUnsupportedException}
 */
public class TelephonyServiceManager40 implements TelephonyServiceManager {

    protected final TelephonyManager telephonyManager;

    /**
     * Package-private: only code in this package, such as TelephonyManagerProvider and the
     * subclass, can construct it.
     */
    TelephonyServiceManager40(@NotNull Context context) {
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public boolean getMobileDataEnabled() throws SotiMdmException {
        throw new SotiMdmUnsupportedException("This API does not exist in this Version of Android");
    }

    @Override
    public void setMobileDataEnabled(boolean enabled) throws SotiMdmException {
        throw new SotiMdmUnsupportedException("This API does not exist in this Version of Android");
    }
}
