package net.quaritor.mobicontrol.enterprise.cert;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.security.IKeyChainService;
import android.util.Slog;

import com.google.common.base.Optional;

import java.lang.reflect.Method;

import net.quaritor.mobicontrol.commons.AndroidVersionInfo;
import net.quaritor.mobicontrol.utils.BaseExternalServiceWrapper;

import org.jetbrains.annotations.NotNull;

/**
 * Base for wrappers that talk to the system key chain service through a binder. getKeyChainService
 * builds an intent named after the IKeyChainService interface. On KitKat and later it pins that
 * intent to the component returned by Intent's resolveSystemService, found through reflection. It
 * then passes the intent to the inherited getService, and getFromBinder converts the returned
 * binder with asKeyChainService.
 */
abstract class KeyChainServiceWrapper extends BaseExternalServiceWrapper {
    private final Context context;

    @Override
    protected Object getFromBinder(IBinder binder) {
        return asKeyChainService(binder);
    }

    KeyChainServiceWrapper(@NotNull final Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Protected, so subclasses can replace the binder-to-interface conversion.
     */
    protected IKeyChainService asKeyChainService(IBinder binder) {
        return IKeyChainService.Stub.asInterface(binder);
    }

    /**
     * Any failure, whether from the reflective lookup or from getService, is logged as an error
     * and returned as absent rather than thrown.
     */
    protected Optional<IKeyChainService> getKeyChainService() {
        try {
            Intent intent = new Intent(IKeyChainService.class.getName());
            if (Build.VERSION.SDK_INT >= AndroidVersionInfo.KITKAT.getApiLevel()) {
                PackageManager pm = context.getPackageManager();
                Method method = intent.getClass().getDeclaredMethod("resolveSystemService", PackageManager.class, int.class);
                ComponentName component = (ComponentName) method.invoke(intent, pm, 0);
                intent.setComponent(component);
            }

            return Optional.of(getService(intent));
        } catch (Exception e) {
            Slog.e("soti-mdm-service",
                    String.format("[%s] Failed getting service, err=%s", getClass().getCanonicalName(), e));
            return Optional.absent();
        }
    }
}
