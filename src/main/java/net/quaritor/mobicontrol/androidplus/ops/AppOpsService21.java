package net.quaritor.mobicontrol.androidplus.ops;

import android.annotation.TargetApi;

/**
 * Op codes of the App Ops available from API level 21.
 */
@TargetApi(21)
class AppOpsService21 extends AppOpsOpCodes {

    /**
     * Maps App Ops permission names to the numeric op codes that AppOpsServiceManagerImpl passes
     * to AppOpsManager.
     */
    AppOpsService21() {
        super();

        opCodes.put("android:coarse_location", 0);
        opCodes.put("android:fine_location", 1);
        opCodes.put("android:monitor_location", 41);
        opCodes.put("android:monitor_location_high_power", 42);
        opCodes.put("android:get_usage_stats", 43);
    }
}
