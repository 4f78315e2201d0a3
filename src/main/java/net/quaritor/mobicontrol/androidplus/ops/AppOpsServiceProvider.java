/*
 * Chooses the App Ops manager for the running device: from MARSHMALLOW the API 23 op code table,
 * from LOLLIPOP the API 21 table, and below that AppOpsService40. The higher level is tested first
 * because both tests use >=. Each get() call builds a new instance.
 */
package net.quaritor.mobicontrol.androidplus.ops;

import android.content.Context;
import android.os.Build;

import javax.inject.Provider;

import net.quaritor.mobicontrol.commons.AndroidVersionInfo;

import org.jetbrains.annotations.NotNull;

/**
 * A provider of AppOpsServiceManager for App Ops
 */
public class AppOpsServiceProvider implements Provider<AppOpsServiceManager> {

	private Context context;

	public AppOpsServiceProvider(@NotNull Context context) {
		this.context = context;
	}

	@Override
	public AppOpsServiceManager get() {
		if (Build.VERSION.SDK_INT >= AndroidVersionInfo.MARSHMALLOW.getApiLevel()) {
			return new AppOpsServiceManagerImpl(context, new AppOpsService23());
		} else if (Build.VERSION.SDK_INT >= AndroidVersionInfo.LOLLIPOP.getApiLevel()) {
			return new AppOpsServiceManagerImpl(context, new AppOpsService21());
		} else {
			return new AppOpsService40();
		}
	}
}
