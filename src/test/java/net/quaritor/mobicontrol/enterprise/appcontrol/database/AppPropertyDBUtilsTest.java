/*
 * Checks the static helpers of AppPropertyDBUtils, which keep one record per package name. Reading
 * an absent package returns null or defaults. Setters and counters create the record on first use
 * and update it afterwards. Delete and purge return how many records they removed. Every test
 * asserts from an empty store, so each relies on starting with no records.
 */
package net.quaritor.mobicontrol.enterprise.appcontrol.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import net.quaritor.mobicontrol.enterprise.appcontrol.AppPropertyInfo;
import net.quaritor.mobicontrol.enterprise.appcontrol.AppPropertyInfo.AppStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPropertyDBUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void absentPackageReadsDefaults() {
        // With no record, the boolean getters read true and the status reads DEFAULT, while the
        // full-record read returns null.
        assertNull(AppPropertyDBUtils.getPersistentAppProperty(context, "a.pkg"));
        assertTrue(AppPropertyDBUtils.isEnabledInstall(context, "a.pkg"));
        assertTrue(AppPropertyDBUtils.isEnabledUninstall(context, "a.pkg"));
        assertTrue(AppPropertyDBUtils.isMDMInstall(context, "a.pkg"));
        assertEquals(AppStatus.DEFAULT, AppPropertyDBUtils.getAppStatus(context, "a.pkg"));
    }

    @Test
    public void setsCreateAndUpdateOneRecord() {
        // The first setter on a package creates its record with every other field at its default:
        // flags true, status DEFAULT and counters zero. Writing b.pkg does not touch a.pkg's
        // record.
        AppPropertyDBUtils.setEnabledInstall(context, "a.pkg", false);
        AppPropertyDBUtils.setEnabledUninstall(context, "b.pkg", true);
        AppPropertyInfo stored = AppPropertyDBUtils.getPersistentAppProperty(context, "a.pkg");
        assertFalse(stored.isEnabledInstall);
        assertTrue(stored.isEnabledUninstall && stored.isMDMInstall);
        assertEquals(AppStatus.DEFAULT, stored.appStatus);
        // Checks all four counters in one assertion: after only setters have run, their sum is
        // zero.
        assertEquals(0, stored.installCount + stored.uninstallCount + stored.crashedCount + stored.anrCount);
        assertTrue(AppPropertyDBUtils.isEnabledInstall(context, "b.pkg"));

        // Writing the value a record already holds still returns the record, with that field
        // unchanged.
        AppPropertyInfo unchanged = AppPropertyDBUtils.setEnabledInstall(context, "a.pkg", false);
        assertFalse(unchanged.isEnabledInstall);
        // Each setter changes only its own field. After these three writes, all of a.pkg's flags
        // read false and its status reads BLOCKED, while b.pkg's uninstall flag still reads true.
        AppPropertyDBUtils.setMDMInstall(context, "a.pkg", false);
        AppPropertyDBUtils.setEnabledUninstall(context, "a.pkg", false);
        AppPropertyDBUtils.setAppStatus(context, "a.pkg", AppStatus.BLOCKED);
        assertEquals(AppStatus.BLOCKED, AppPropertyDBUtils.getAppStatus(context, "a.pkg"));
        assertFalse(AppPropertyDBUtils.isMDMInstall(context, "a.pkg"));
        assertFalse(AppPropertyDBUtils.isEnabledUninstall(context, "a.pkg"));
        assertFalse(AppPropertyDBUtils.isEnabledInstall(context, "a.pkg"));
        assertTrue(AppPropertyDBUtils.isEnabledUninstall(context, "b.pkg"));
    }

    @Test
    public void countersCountFromAbsentAndExistingRecords() {
        // Two passes call each counter on its own package. The first call creates the record and
        // the second increments it, so each counter ends at 2.
        for (int i = 0; i < 2; i++) {
            AppPropertyDBUtils.incrementInstallCount(context, "a.pkg");
            AppPropertyDBUtils.incrementUninstallCount(context, "b.pkg");
            AppPropertyDBUtils.incrementCrashedCount(context, "c.pkg");
            AppPropertyDBUtils.incrementAnrCount(context, "d.pkg");
        }
        // An ANR count on a.pkg, whose record already exists from the installs, becomes 1 and
        // leaves the install count at 2.
        AppPropertyDBUtils.incrementAnrCount(context, "a.pkg");
        AppPropertyInfo a = AppPropertyDBUtils.getPersistentAppProperty(context, "a.pkg");
        assertEquals(2, a.installCount);
        assertEquals(1, a.anrCount);
        assertEquals(2, AppPropertyDBUtils.getPersistentAppProperty(context, "b.pkg").uninstallCount);
        assertEquals(2, AppPropertyDBUtils.getPersistentAppProperty(context, "c.pkg").crashedCount);
        assertEquals(2, AppPropertyDBUtils.getPersistentAppProperty(context, "d.pkg").anrCount);
    }

    @Test
    public void deletesOneAndPurgesAll() {
        AppPropertyDBUtils.setAppStatus(context, "a.pkg", AppStatus.ALLOWED);
        AppPropertyDBUtils.setAppStatus(context, "b.pkg", AppStatus.BLOCKED);
        AppPropertyDBUtils.setAppStatus(context, "c.pkg", AppStatus.BLOCKED);
        // Delete returns rows removed: 1 for an existing package, then 0 for the same one. Purge
        // then removes the remaining two and returns 2.
        assertEquals(1, AppPropertyDBUtils.deleteAppProperty(context, "a.pkg"));
        assertEquals(0, AppPropertyDBUtils.deleteAppProperty(context, "a.pkg"));
        assertEquals(2, AppPropertyDBUtils.purgeAppProperties(context));
        assertNull(AppPropertyDBUtils.getPersistentAppProperty(context, "b.pkg"));
    }
}
