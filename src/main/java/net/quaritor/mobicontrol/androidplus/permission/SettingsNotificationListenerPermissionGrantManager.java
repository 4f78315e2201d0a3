/*
 * Grants, revokes and checks notification listener access by reading and rewriting the secure
 * setting enabled_notification_listeners, which holds flattened component names joined by colons.
 * Each public method reads the current value into a set through getEnabledListeners; grant and
 * revoke change that set and write the whole value back through saveEnabledListeners.
 */
package net.quaritor.mobicontrol.androidplus.permission;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A NotificationListenerPermissionGrantManager capable of handling the
 * granting/revoking of Notification Listener Permissions for Android sdk 18 to
 * 26, by editing the secure setting that lists the enabled listeners.
 * 
 */
class SettingsNotificationListenerPermissionGrantManager implements NotificationListenerPermissionGrantManager {

	/**
	 * Key of the secure setting; its value looks like pkg.a/.ServiceA:pkg.b/.ServiceB, each part a
	 * flattened ComponentName.
	 */
	private static final String ENABLED_NOTIFICATION_LISTENERS_SETTING = "enabled_notification_listeners";
	private static final String LOG_TAG = "soti-mdm-service";
	private static final String LOG_TEXT_PREFIX = "[NotificationListenerPermissionGrantService43]";

	private final Context context;

	SettingsNotificationListenerPermissionGrantManager(Context context) {
		this.context = context;
	}

	@Override
	public boolean grantNotificationListenerPermission(@NotNull ComponentName notificationListener) {
		Log.d(
				LOG_TAG,
				String.format(LOG_TEXT_PREFIX
						+ "[grantNotificationListenerPermission] Checking Notification Listener permission for target: %s",
						notificationListener));
		Set<ComponentName> enableNotificationListeners = getEnabledListeners();
		// Adding a listener that is already present leaves the set unchanged, yet the value is
		// still written back and that write's result is returned.
		enableNotificationListeners.add(notificationListener);
		return saveEnabledListeners(enableNotificationListeners);
	}

	@Override
	public boolean revokeNotificationListenerPermission(@NotNull ComponentName notificationListener) {
		Log.d(LOG_TAG,
				String.format(LOG_TEXT_PREFIX
						+ "[revokeNotificationListenerPermission] Revoke Notification Listener permission for target: %s requested",
						notificationListener));
		Set<ComponentName> enableNotificationListeners = getEnabledListeners();
		// When the listener is not in the setting there is nothing to write, and the revoke counts
		// as done.
		return enableNotificationListeners.remove(notificationListener) ? saveEnabledListeners(enableNotificationListeners)
				: true;
	}

	@Override
	public boolean checkNotificationListenerPermission(@NotNull ComponentName notificationListener) {
		Log.d(LOG_TAG,
				String.format(LOG_TEXT_PREFIX
						+ "[checkNotificationListenerPermission] Checking Notification Listener permission for target: %s",
						notificationListener));
		for (ComponentName listener : getEnabledListeners()) {
			if (listener.equals(notificationListener)) {
				return true;
			}
		}

		return false;
	}

	private Set<ComponentName> getEnabledListeners() {
		Set<ComponentName> enabledListeners = new HashSet<ComponentName>();
		String enabledListenersString = Settings.Secure.getString(context.getContentResolver(),
				ENABLED_NOTIFICATION_LISTENERS_SETTING);
		// A null or empty value means no listener is enabled, so an empty set is returned instead
		// of splitting.
		if (TextUtils.isEmpty(enabledListenersString)) {
			return enabledListeners;
		}

		// A value with two colon-separated names yields two components; a repeated name collapses
		// into one entry because the result is a set.
		String[] enabledListenersStringArray = enabledListenersString.split(":");
		for (String enabledListenerString : enabledListenersStringArray) {
			enabledListeners.add(ComponentName.unflattenFromString(enabledListenerString));
		}
		return enabledListeners;
	}

	private boolean saveEnabledListeners(Set<ComponentName> newEnableNotificationListeners) {
		// Flattens each component and joins with colons, the format getEnabledListeners reads
		// back; order follows HashSet iteration, and an empty set writes an empty string.
		String enabledListenersString = Joiner.on(":").join(Collections2.transform(newEnableNotificationListeners, new Function<ComponentName, String>() {

			@Override
			public String apply(ComponentName listener) {
				return toFlattenedString(listener);
			}

			public String toFlattenedString(ComponentName listener) {
				return listener.flattenToString();
			}
		}));
		// putString reports whether the value was stored, and that boolean becomes the grant or
		// revoke result.
		return Settings.Secure.putString(context.getContentResolver(), ENABLED_NOTIFICATION_LISTENERS_SETTING,
				enabledListenersString);
	}
}
