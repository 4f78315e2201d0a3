/*
 * Checks the app-ops manager returned by AppOpsServiceProvider under Robolectric. It covers
 * per-package and for-all modes, the package list for an op, failure on an unknown package or op,
 * and which calls work at each forced API level. Each test builds a manager from the application
 * context, acts through it, and compares the results with AppOpsManager mode constants. The level
 * is forced by writing Build.VERSION.SDK_INT through reflection, and the @After hook puts it back.
 */
package net.quaritor.mobicontrol.androidplus.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;

import net.quaritor.mobicontrol.androidplus.exceptions.SotiAppOpsException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppOpsServiceProviderTest {
    private static final String CAMERA = "android:camera";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Puts SDK_INT back to 35 after every test, so a lowered level from providerFollowsApiLevel is
     * not what the next test starts with.
     */
    @After
    public void restoreLevel() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void setsReadsAndListsModes() throws Exception {
        AppOpsServiceManager manager = new AppOpsServiceProvider(context).get();
        String pkg = context.getPackageName();
        // The host reports the op for a package once the package has used it.
        context.getSystemService(AppOpsManager.class).noteOpNoThrow(26, context.getApplicationInfo().uid, pkg);

        // Setting one package's mode still leaves the for-all mode reading allowed. The package
        // list holds just this package, because it noted the op above.
        manager.setAppOpsPermissionMode(CAMERA, AppOpsManager.MODE_IGNORED, pkg);
        assertEquals(AppOpsManager.MODE_ALLOWED, manager.getAppOpsPermissionModeForAll(CAMERA));
        assertEquals(java.util.Collections.singletonList(pkg), manager.getAppOpsPackageList(CAMERA));

        // A for-all write of errored is read back. A later per-package write of allowed then makes
        // the for-all read allowed again, so in this sequence the last write decides the for-all
        // read.
        manager.setAppOpsPermissionModeForAll(CAMERA, AppOpsManager.MODE_ERRORED);
        assertEquals(AppOpsManager.MODE_ERRORED, manager.getAppOpsPermissionModeForAll(CAMERA));
        manager.setAppOpsPermissionMode(CAMERA, AppOpsManager.MODE_ALLOWED, pkg);
        assertEquals(AppOpsManager.MODE_ALLOWED, manager.getAppOpsPermissionModeForAll(CAMERA));
        // Robolectric's App Ops report the mode of a noted op as allowed.
        assertEquals(AppOpsManager.MODE_ALLOWED, manager.getAppOpsPermissionMode(CAMERA, pkg));
    }

    @Test
    public void unknownPackageOrPermissionFails() {
        AppOpsServiceManager manager = new AppOpsServiceProvider(context).get();
        // An unknown package name and an unknown op string must both end in the provider's app-ops
        // exception rather than some other exception type.
        assertFails(() -> manager.setAppOpsPermissionMode(CAMERA, AppOpsManager.MODE_IGNORED, "no.such.pkg"));
        assertFails(() -> manager.getAppOpsPermissionMode("android:no_such_op", context.getPackageName()));
    }

    @Test
    public void providerFollowsApiLevel() throws Exception {
        // At level 21 setting a mode works but listing packages fails. At 23 the list is empty,
        // since this test noted no op. At 19 listing fails again.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 21);
        AppOpsServiceManager lollipop = new AppOpsServiceProvider(context).get();
        lollipop.setAppOpsPermissionMode("android:fine_location", AppOpsManager.MODE_IGNORED, context.getPackageName());
        assertFails(() -> lollipop.getAppOpsPackageList(CAMERA));

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        assertTrue(new AppOpsServiceProvider(context).get().getAppOpsPackageList(CAMERA).isEmpty());

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        AppOpsServiceManager kitKat = new AppOpsServiceProvider(context).get();
        assertFails(() -> kitKat.getAppOpsPackageList("android:fine_location"));
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * fail throws AssertionError, an Error rather than an Exception, so the catch below sees only
     * what call itself threw. e.toString() becomes the failure message when the type is wrong.
     */
    private static void assertFails(Call call) {
        try {
            call.run();
            fail("SotiAppOpsException expected");
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof SotiAppOpsException);
        }
    }
}
