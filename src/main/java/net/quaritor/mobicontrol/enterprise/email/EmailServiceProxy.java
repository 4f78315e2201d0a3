/*
 * Wraps a bound IEmailService so that a caller can validate host authentication settings and wait
 * for the answer. onConnected keeps the binder interface. validate queues a proxy task that calls
 * the remote validate, waits for it to finish, then copies the reply into the caller's bundle. The
 * constructor reads the device id and sets the email temp directory before any call is made.
 */
package net.quaritor.mobicontrol.enterprise.email;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Slog;

import com.android.emailcommon.Device;
import com.android.emailcommon.TempDirectory;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.service.HostAuthCompat;
import com.android.emailcommon.service.IEmailService;
import com.android.emailcommon.service.ServiceProxy;

import java.io.IOException;

class EmailServiceProxy extends ServiceProxy { //NOSONAR
    /**
     * Keys in the validate result bundle; the result-code key also carries the local error code
     * when no reply arrives.
     */
    static final String VALIDATE_BUNDLE_PROTOCOL_VERSION = "validate_protocol_version";

    static final String VALIDATE_BUNDLE_RESULT_CODE = "validate_result_code";

    /**
     * Set in onConnected and read by the validate task, so validate works only once the service is
     * connected.
     */
    private IEmailService iEmailService;
    /**
     * Held in a field so that the anonymous task can hand its reply back to validate.
     */
    private Bundle mReturn;

    EmailServiceProxy(final Context context, final Intent intent) {
        super(context, intent);

        try {
            // The returned id is discarded; an IOException is only logged and construction goes
            // on.
            Device.getDeviceId(context);
        } catch(IOException e) {
            Slog.w("soti-mdm-service", "Get device id, err=" + e);
        }

        TempDirectory.setTempDirectory(context);
    }

    void validate(final Bundle bundle, final HostAuthCompat hostAuth) throws RemoteException {
        setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                mReturn = iEmailService.validate(hostAuth);
            }
        }, "validate");
        waitForCompletion();
        // A null reply is reported as UNSPECIFIED_EXCEPTION in the caller's bundle.
        if (mReturn == null) {
            bundle.putInt(VALIDATE_BUNDLE_RESULT_CODE, EmailErrorCode.UNSPECIFIED_EXCEPTION.getNativeError());
        } else {
            // Sets the class loader so that Parcelable values in the reply, such as Policy, can be
            // unpacked when putAll reads the bundle.
            mReturn.setClassLoader(Policy.class.getClassLoader());
            bundle.putAll(mReturn);
            Slog.v("soti-mdm-service", "validate returns " + bundle.getInt(VALIDATE_BUNDLE_RESULT_CODE));
        }
    }

    @Override
    public void onConnected(final IBinder iBinder) {
        iEmailService = IEmailService.Stub.asInterface(iBinder);
    }
}
