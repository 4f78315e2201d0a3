/*
 * Grants, revokes and checks listener access through the platform NotificationManager; the
 * provider uses it from the OREO_MR1 level. Grant and revoke write the flag and then read it back
 * through checkNotificationListenerPermission, so their result reflects the state the system
 * reports afterwards rather than just that the call returned.
 */
package net.quaritor.mobicontrol.androidplus.permission;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;

import org.jetbrains.annotations.NotNull;

/**
 * A NotificationListenerPermissionGrantManager capable of handling the
 * granting/revoking of Notification Listener Permissions for Android sdk 27 and
 * up.
 * 
 */
@TargetApi(27)
class NotificationManagerPermissionGrantManager implements NotificationListenerPermissionGrantManager {

	private NotificationManager notificationManager;

	NotificationManagerPermissionGrantManager(Context context) {
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public boolean grantNotificationListenerPermission(@NotNull ComponentName notificationListener) {
		notificationManager.setNotificationListenerAccessGranted(notificationListener, true);
		return checkNotificationListenerPermission(notificationListener);
	}

	@Override
	public boolean revokeNotificationListenerPermission(@NotNull ComponentName notificationListener) {
		notificationManager.setNotificationListenerAccessGranted(notificationListener, false);
		// Negated because a revoke succeeds when the listener is no longer granted.
		return !checkNotificationListenerPermission(notificationListener);
	}

	@Override
	public boolean checkNotificationListenerPermission(@NotNull ComponentName notificationListener) {
		return notificationManager.isNotificationListenerAccessGranted(notificationListener);
	}
}
