/*
 * Used by the provider below JELLY_BEAN_MR2: every method ignores its argument and returns false,
 * so grant and revoke report failure and check reports the listener as not granted.
 */
package net.quaritor.mobicontrol.androidplus.permission;

import android.content.ComponentName;

import org.jetbrains.annotations.NotNull;

/**
 * Service for granting/revoking the Notification Listener Permission for
 * Android < 4.3
 * 
 */
public class NotificationListenerPermissionGrantService40 implements NotificationListenerPermissionGrantManager {

	@Override
	public boolean grantNotificationListenerPermission(@NotNull ComponentName notificationListener) {
		return false;
	}

	@Override
	public boolean revokeNotificationListenerPermission(@NotNull ComponentName notificationListener) {
		return false;
	}

	@Override
	public boolean checkNotificationListenerPermission(@NotNull ComponentName notificationListener) {
		return false;
	}
}
