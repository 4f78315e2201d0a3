/*
 * Checks the notification-listener grant manager from the provider in this package at the default
 * level, at level 26 and at level 17. At level 26 the manager reads and writes the
 * enabled_notification_listeners secure setting. That test therefore seeds the setting with
 * another component and reads the raw value back after revoking. The level is set before manager()
 * is called, and the @After hook resets SDK_INT to 35.
 */
package net.quaritor.mobicontrol.androidplus.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerPermissionTest {
    /**
     * Secure setting key that the level-26 test seeds and reads back directly.
     */
    private static final String SETTING = "enabled_notification_listeners";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ComponentName listener = new ComponentName("net.quaritor.mobicontrol", "net.quaritor.mobicontrol.Listener");

    @After
    public void restoreLevel() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private NotificationListenerPermissionGrantManager manager() {
        return new SotiNotificationListenerPermissionGrantManagerProvider(context).get();
    }

    @Test
    public void grantsAndRevokesThroughNotificationManager() {
        NotificationListenerPermissionGrantManager manager = manager();
        // At the default level a grant is seen by check and undone by revoke, and each of the
        // three calls returns true.
        assertTrue(manager.grantNotificationListenerPermission(listener));
        assertTrue(manager.checkNotificationListenerPermission(listener));
        assertTrue(manager.revokeNotificationListenerPermission(listener));
        assertFalse(manager.checkNotificationListenerPermission(listener));
    }

    @Test
    public void grantsAndRevokesThroughSecureSettingBeforeOreoMr1() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        String other = "other.app/other.app.OtherListener";
        // The setting starts with another app's listener in flattened package/class form, which
        // grant and revoke must both keep.
        Settings.Secure.putString(context.getContentResolver(), SETTING, other);
        NotificationListenerPermissionGrantManager manager = manager();

        assertFalse(manager.checkNotificationListenerPermission(listener));
        assertTrue(manager.grantNotificationListenerPermission(listener));
        assertTrue(manager.checkNotificationListenerPermission(listener));
        // The new listener and the seeded one are both reported after the grant, so grant adds to
        // the list instead of replacing it.
        assertTrue(manager.checkNotificationListenerPermission(ComponentName.unflattenFromString(other)));

        assertTrue(manager.revokeNotificationListenerPermission(listener));
        assertFalse(manager.checkNotificationListenerPermission(listener));
        // Revoking leaves the setting exactly equal to its seeded value, with no stray separator.
        // Revoking a component that was never enabled still returns true.
        assertEquals(other, Settings.Secure.getString(context.getContentResolver(), SETTING));
        assertTrue(manager.revokeNotificationListenerPermission(new ComponentName("never.enabled", "never.enabled.L")));
    }

    @Test
    public void nothingBeforeJellyBeanMr2() {
        // At level 17, grant, check and revoke all return false.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
        NotificationListenerPermissionGrantManager manager = manager();
        assertFalse(manager.grantNotificationListenerPermission(listener));
        assertFalse(manager.checkNotificationListenerPermission(listener));
        assertFalse(manager.revokeNotificationListenerPermission(listener));
    }
}
