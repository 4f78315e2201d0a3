/*
 * Checks which key-chain and certificate managers the providers return at each API level, and
 * whether OreoKeyChainManager finds the key-chain service. Binding is tried once with a
 * resolvable, bindable service registered on Robolectric's package-manager and application
 * shadows, and once with nothing registered. The lookup runs through MainLooper.callOffMain, and
 * SDK_INT is reset to 35 after each test.
 */
package net.quaritor.mobicontrol.enterprise.cert;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.security.IKeyChainService;

import com.google.common.base.Optional;

import net.quaritor.mobicontrol.MainLooper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KeyChainManagerProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void restoreLevel() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void picksManagersByLevel() {
        // At the default level of 35 the Oreo manager is chosen, and the certificate provider
        // given that manager returns CertificateManagerImpl. At level 25 the legacy manager is
        // chosen.
        KeyChainManager oreo = new KeyChainManagerProvider(context).get();
        assertTrue(oreo instanceof OreoKeyChainManager);
        assertTrue(new CertificateServiceProvider(context, new KeyStoreHelper(), oreo).get() instanceof CertificateManagerImpl);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        assertTrue(new KeyChainManagerProvider(context).get() instanceof LegacyKeyChainManager);
    }

    private Optional<IKeyChainService> bindFromWorker() throws Exception {
        // The manager is built on the test thread and only getKeyChainService runs on the worker,
        // so the main looper can be idled while that call waits.
        OreoKeyChainManager manager = new OreoKeyChainManager(context);
        return MainLooper.callOffMain(() -> manager.getKeyChainService());
    }

    @Test
    public void bindsKeyChainServiceWhenServed() throws Exception {
        // Registers a resolve entry for the IKeyChainService action that names this component and
        // marks its application as a system app. The same intent, with the component filled in, is
        // then mapped to a Binder.
        ComponentName component = new ComponentName("com.android.keychain", "com.android.keychain.KeyChainService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = component.getPackageName();
        info.serviceInfo.name = component.getClassName();
        info.serviceInfo.applicationInfo = new ApplicationInfo();
        info.serviceInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        Intent intent = new Intent(IKeyChainService.class.getName());
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, info);
        // The bind mapping is keyed on a copy of the resolve intent with the component set, not on
        // the bare action intent.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(intent).setComponent(component), component, new Binder());

        assertTrue(bindFromWorker().isPresent());
    }

    @Test
    public void absentWhenNothingServes() throws Exception {
        // With no resolve entry and no bind mapping, the lookup returns an absent Optional rather
        // than throwing.
        assertFalse(bindFromWorker().isPresent());
    }
}
