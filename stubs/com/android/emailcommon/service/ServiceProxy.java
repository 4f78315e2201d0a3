/*
 * Stand-in for the platform Email and Exchange apps' shared library, which no registry serves: a
 * small working replacement with only the members this project calls, written from its callers.
 */
package com.android.emailcommon.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Binds a service, runs one task once it is connected, then unbinds. The connection arrives on
 * the main thread, so waitForCompletion must be called from another thread.
 */
public abstract class ServiceProxy {
    private static final String TAG = "ServiceProxy";
    private static final long TIMEOUT_SECONDS = 30;

    private final Context mContext;
    private final Intent mIntent;
    private final CountDownLatch mCompleted = new CountDownLatch(1);

    public interface ProxyTask {
        void run() throws RemoteException;
    }

    public ServiceProxy(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
    }

    public abstract void onConnected(IBinder binder);

    /**
     * Binds the service; the task runs once it is connected. Returns false when the bind is
     * refused.
     */
    public boolean setTask(final ProxyTask task, final String name) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName component, IBinder binder) {
                try {
                    if (binder != null) {
                        onConnected(binder);
                        task.run();
                    }
                } catch (RemoteException | RuntimeException e) {
                    Log.w(TAG, name + " failed: " + e);
                } finally {
                    mContext.unbindService(this);
                    mCompleted.countDown();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName component) {
                mCompleted.countDown();
            }
        };
        if (!mContext.bindService(mIntent, connection, Context.BIND_AUTO_CREATE)) {
            mCompleted.countDown();
            return false;
        }
        return true;
    }

    /**
     * Waits, bounded, for the task; returns at once when the bind was refused.
     */
    public void waitForCompletion() {
        try {
            mCompleted.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
