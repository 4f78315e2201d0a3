package net.quaritor.mobicontrol.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Binds an external service and hands its binder to the subclass. The connection is delivered on
 * the main thread, so getService must be called from another thread.
 */
public abstract class BaseExternalServiceWrapper {
    private static final long BIND_TIMEOUT_SECONDS = 10;

    private final Context context;

    protected BaseExternalServiceWrapper(Context context) {
        this.context = context;
    }

    protected abstract Object getFromBinder(IBinder binder);

    /**
     * Binds the intent and waits for the connection.
     *
     * @throws IllegalStateException when the bind is refused or no binder arrives in time.
     */
    @SuppressWarnings("unchecked")
    protected <T> T getService(Intent intent) throws InterruptedException {
        final IBinder[] binder = new IBinder[1];
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IllegalStateException("Service not available: " + intent);
        }
        if (!connected.await(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS) || binder[0] == null) {
            context.unbindService(connection);
            throw new IllegalStateException("Service not connected: " + intent);
        }
        return (T) getFromBinder(binder[0]);
    }
}
