/*
 * Chooses the listener permission manager for the running API level: from OREO_MR1 the
 * NotificationManager-based one, from JELLY_BEAN_MR2 the settings-editing one, and below that the
 * stub returning false. The newer level is tested first, since with both tests using >= the
 * swapped order would hand OREO_MR1 devices the settings-based manager.
 */
package net.quaritor.mobicontrol.androidplus.permission;

import android.content.Context;
import android.os.Build;

import com.google.inject.Provider;

import net.quaritor.mobicontrol.commons.AndroidVersionInfo;

import org.jetbrains.annotations.NotNull;

/**
 * Provides NotificationListenerPermissionGrantManager implementation based on
 * Android API Level
 * 
 */
public class SotiNotificationListenerPermissionGrantManagerProvider implements
		Provider<NotificationListenerPermissionGrantManager> {

	private final Context context;

	public SotiNotificationListenerPermissionGrantManagerProvider(@NotNull Context context) {
		this.context = context;
	}

	@Override
	public NotificationListenerPermissionGrantManager get() {
		if (Build.VERSION.SDK_INT >= AndroidVersionInfo.OREO_MR1.getApiLevel()) {
			return new NotificationManagerPermissionGrantManager(context);
		} else if (Build.VERSION.SDK_INT >= AndroidVersionInfo.JELLY_BEAN_MR2.getApiLevel()) {
			return new SettingsNotificationListenerPermissionGrantManager(context);
		} else {
			return new NotificationListenerPermissionGrantService40();
		}
	}
}
