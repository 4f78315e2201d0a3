/*
 * Checks the telephony manager from TelephonyManagerProvider. At the default level, mobile data
 * can be switched off and on and each state is read back. At level 19, both the read and the write
 * throw the unsupported exception. SDK_INT is reset to 35 after each test.
 */
package net.quaritor.mobicontrol.androidplus.telephony;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Build;

import org.robolectric.RuntimeEnvironment;

import net.quaritor.mobicontrol.exceptions.SotiMdmUnsupportedException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TelephonyManagerProviderTest {

    @After
    public void restoreLevel() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void switchesMobileData() throws Exception {
        TelephonyServiceManager manager = new TelephonyManagerProvider(RuntimeEnvironment.getApplication()).get();
        // Turning data off and then on shows that the read follows each write rather than a fixed
        // default.
        manager.setMobileDataEnabled(false);
        assertFalse(manager.getMobileDataEnabled());
        manager.setMobileDataEnabled(true);
        assertTrue(manager.getMobileDataEnabled());
    }

    @Test
    public void unsupportedBeforeLollipop() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        TelephonyServiceManager manager = new TelephonyManagerProvider(RuntimeEnvironment.getApplication()).get();
        // fail() throws AssertionError, which the catch for the unsupported exception does not
        // catch, so a call that returns normally fails the test.
        try {
            manager.getMobileDataEnabled();
            fail();
        } catch (SotiMdmUnsupportedException expected) {
        }
        try {
            manager.setMobileDataEnabled(true);
            fail();
        } catch (SotiMdmUnsupportedException expected) {
        }
    }
}
