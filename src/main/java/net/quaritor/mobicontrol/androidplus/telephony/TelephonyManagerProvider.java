/*
 * Returns TelephonyServiceManager50 from the LOLLIPOP level and TelephonyServiceManager40, whose
 * methods throw SotiMdmUnsupportedException, below it. Both get the context held here, and each
 * get() call builds a new instance.
 */
package net.quaritor.mobicontrol.androidplus.telephony;

import android.content.Context;
import android.os.Build;

import com.google.inject.Provider;

import net.quaritor.mobicontrol.commons.AndroidVersionInfo;

import org.jetbrains.annotations.NotNull;

/**
 * A provider binding to provide different implementation of
 * TelephonyServiceManager depending on the Android API level
 */
public class TelephonyManagerProvider implements Provider<TelephonyServiceManager> {

    private Context context;

    public TelephonyManagerProvider(@NotNull Context context) {
        this.context = context;
    }

    @Override
    public TelephonyServiceManager get() {
        if (Build.VERSION.SDK_INT >= AndroidVersionInfo.LOLLIPOP.getApiLevel()) {
            return new TelephonyServiceManager50(context);
        } else {
            return new TelephonyServiceManager40(context);
        }
    }
}
