/*
 * Stand-in for the Exchange app's e-mail service: a plain IEmailService binder that tests and the
 * example register in the Robolectric host. It contacts no server: a host auth with a login and a
 * password validates, one without fails authentication.
 */
package standin;

import android.os.Bundle;
import android.text.TextUtils;

import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.service.HostAuthCompat;
import com.android.emailcommon.service.IEmailService;

public class ExchangeEmailService extends IEmailService.Stub {
    private static final int NO_ERROR = -1;
    private static final int AUTHENTICATION_FAILED = 5;

    @Override
    public Bundle validate(HostAuthCompat hostAuthCompat) {
        HostAuth hostAuth = hostAuthCompat.toHostAuth();
        Bundle result = new Bundle();
        result.putInt("validate_result_code", TextUtils.isEmpty(hostAuth.mLogin) || TextUtils.isEmpty(hostAuth.mPassword)
                ? AUTHENTICATION_FAILED : NO_ERROR);
        return result;
    }
}
