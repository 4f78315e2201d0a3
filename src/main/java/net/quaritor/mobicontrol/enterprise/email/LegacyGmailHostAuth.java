/*
 * Copies an emailcommon HostAuth into a host auth for the Gmail app's email provider, renaming the
 * "imap" protocol on the way. It can also load a certificate bundled as an asset into mServerCert.
 * initHostAuth sets the static content URI.
 */
package net.quaritor.mobicontrol.enterprise.email;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Slog;

import com.android.emailcommon.provider.HostAuth;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Host-specific authentication structure.
 *
 */
public class LegacyGmailHostAuth extends HostAuth {

    public LegacyGmailHostAuth(final @NotNull HostAuth hostAuth) {
        // The constructor reads the same static field that initHostAuth writes, so initHostAuth
        // should run first.
        mBaseUri = HostAuth.CONTENT_URI;
        this.mProtocol = hostAuth.mProtocol;

        // Only the exact value "imap" becomes "gLegacyImap"; "pop3", null or any other value is
        // kept as it is.
        if ("imap".equals(hostAuth.mProtocol)) {
            this.mProtocol = "gLegacyImap";
        } else {
            this.mProtocol = hostAuth.mProtocol;
        }

        this.mAddress = hostAuth.mAddress;
        this.mPort = hostAuth.mPort;
        this.mFlags = hostAuth.mFlags;
        this.mLogin = hostAuth.mLogin;
        this.mPassword = hostAuth.mPassword;
        this.mDomain = hostAuth.mDomain;
        this.mClientCertAlias = hostAuth.mClientCertAlias;
        this.mCredentialKey = hostAuth.mCredentialKey;
        // The credential object is referenced, not copied, so it stays shared with the source
        // HostAuth.
        this.mCredential = hostAuth.mCredential;
    }

    public static void initHostAuth() {
        // dynamically determine URI when first instantiated
        LegacyGmailHostAuth.CONTENT_URI = Uri.parse("content://com.google.android.gm.email.provider/hostauth");
    }

    public void updateServerCert(final Context context) {
        InputStream is = null;
        try {
            Slog.d("soti-mdm-service", "[legacyGmail] >>> Reading server cert from asset ..");
            final AssetManager asm = context.getResources().getAssets();
            final String assetName = "gmailCA.der";
            is = asm.open(assetName);

            // The buffer is sized from available() and filled by a single read. When available()
            // is 0, mServerCert keeps its previous value.
            int size = is.available();
            if (size > 0) {
                mServerCert = new byte[size];
                int numOfBytesRead = is.read(mServerCert);

                if (numOfBytesRead < 0) {
                    Slog.d("soti-mdm-service", "[legacyGmail][updateServerCert] No more buffer to read");
                }
            }
        } catch (IOException e) {
            Slog.e("soti-mdm-service", "[legacyGmail] >>> Error reading server cert from asset, err=" + e);
        } finally {
            // Closes the stream whether or not the read succeeded; an error on close is only
            // logged.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Slog.e("soti-mdm-service", "[legacyGmail] >>> err=" + e);
                }
            }
        }
    }
}
