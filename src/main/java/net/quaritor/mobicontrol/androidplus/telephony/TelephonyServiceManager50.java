/*
 * Replaces both unsupported methods of TelephonyServiceManager40 with direct calls to the platform
 * TelephonyManager's data-enabled getter and setter, and the overrides drop the checked exception
 * from their signatures.
 */
package net.quaritor.mobicontrol.androidplus.telephony;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;

import org.jetbrains.annotations.NotNull;

/**
 * A TelephonyServiceManager for API level 21 (Lollipop) and up.
 */
@TargetApi(21)
public class TelephonyServiceManager50 extends TelephonyServiceManager40 {
    TelephonyServiceManager50(@NotNull Context context) {
        super(context);
    }

    @Override
    public boolean getMobileDataEnabled() {
        return telephonyManager.getDataEnabled();
    }

    @Override
    @SuppressLint("NewApi")
    public void setMobileDataEnabled(boolean enabled) {
        telephonyManager.setDataEnabled(enabled);
    }
}
