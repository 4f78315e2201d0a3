package net.quaritor.mobicontrol.androidplus.permission;

import android.content.ComponentName;

import org.jetbrains.annotations.NotNull;

/**
 * Abstracts the logic for the granting/revoking of the Notification Listener
 * Permission.
 * 
 */
public interface NotificationListenerPermissionGrantManager {

	/**
	 * Grants Notification Listener permission for a specific
	 * NotificationListenerService.
	 */
	public boolean grantNotificationListenerPermission(@NotNull ComponentName notificationListener);

	/**
	 * Revokes Notification Listener permission for a specific
	 * NotificationListenerService.
	 */
	public boolean revokeNotificationListenerPermission(@NotNull ComponentName notificationListener);

	/**
	 * Checks whether a specific NotificationListenerService already has the
	 * permission Notification Listener Permission.
	 */
	public boolean checkNotificationListenerPermission(@NotNull ComponentName notificationListener);
}
