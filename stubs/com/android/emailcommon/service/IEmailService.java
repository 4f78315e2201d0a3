/*
 * Stand-in for the platform Email and Exchange apps' shared library, which no registry serves: a
 * small working replacement with only the members this project calls, written from its callers.
 */
package com.android.emailcommon.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of an e-mail protocol service.
 */
public interface IEmailService extends IInterface {

    Bundle validate(HostAuthCompat hostAuth) throws RemoteException;

    abstract class Stub extends Binder implements IEmailService {
        private static final String DESCRIPTOR = "com.android.emailcommon.service.IEmailService";
        private static final int TRANSACTION_VALIDATE = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IEmailService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IEmailService ? (IEmailService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_VALIDATE) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            Bundle result = validate(HostAuthCompat.CREATOR.createFromParcel(data));
            reply.writeNoException();
            reply.writeBundle(result);
            return true;
        }

        private static final class Proxy implements IEmailService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public Bundle validate(HostAuthCompat hostAuth) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the HostAuthCompat straight into the parcel, without the presence int
                    // that AIDL-generated proxies write first, so it matches only this stub's
                    // onTransact, and a null hostAuth throws instead of being sent as null.
                    hostAuth.writeToParcel(data, 0);
                    mRemote.transact(TRANSACTION_VALIDATE, data, reply, 0);
                    reply.readException();
                    return reply.readBundle(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
