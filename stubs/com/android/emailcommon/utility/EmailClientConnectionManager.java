/*
 * Stand-in for the platform Email and Exchange apps' shared library, which no registry serves: a
 * small working replacement with only the members this project calls, written from its callers.
 */
package com.android.emailcommon.utility;

import android.content.Context;
import android.security.KeyChain;
import android.text.TextUtils;

import com.android.emailcommon.provider.HostAuth;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * A connection manager whose schemes say how a host auth connects: "http", "https", "httpts"
 * (TLS trusting every server certificate), and with a client certificate the alias appended.
 */
public class EmailClientConnectionManager extends ThreadSafeClientConnManager {
    private static final int HTTP_PORT = 80;
    private static final int HTTPS_PORT = 443;
    private static final char[] NO_PASSWORD = new char[0];

    private EmailClientConnectionManager(HttpParams params, SchemeRegistry registry) {
        super(params, registry);
    }

    /**
     * Ignores context and hostAuth and always uses ports 80 and 443, whereas the platform class
     * takes the port from the host auth.
     */
    public static EmailClientConnectionManager newInstance(Context context, HttpParams params, HostAuth hostAuth)
            throws CertificateException {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", HTTP_PORT, PlainSocketFactory.getSocketFactory()));
        registry.register(new Scheme(makeScheme(true, false, null), HTTPS_PORT, sslSocketFactory(null, false)));
        registry.register(new Scheme(makeScheme(true, true, null), HTTPS_PORT, sslSocketFactory(null, true)));
        return new EmailClientConnectionManager(params, registry);
    }

    /**
     * Appends the alias unescaped and only when useSsl is true, e.g. (true, true, "a") gives
     * "httpts+clientcert+a" but (false, true, "a") gives "http"; the platform class escapes the
     * alias for use in a scheme name.
     */
    public static String makeScheme(boolean useSsl, boolean trustAllServerCerts, String clientCertAlias) {
        if (!useSsl) {
            return "http";
        }
        String scheme = trustAllServerCerts ? "httpts" : "https";
        return TextUtils.isEmpty(clientCertAlias) ? scheme : scheme + "+clientcert+" + clientCertAlias;
    }

    /**
     * Registers the scheme of the host auth's client certificate alias, with the key the key chain
     * holds for it.
     *
     * @throws CertificateException when no key or chain can be had for the alias.
     */
    public void registerClientCert(Context context, HostAuth hostAuth) throws CertificateException {
        String alias = hostAuth.mClientCertAlias;
        try {
            PrivateKey key = KeyChain.getPrivateKey(context, alias);
            X509Certificate[] chain = KeyChain.getCertificateChain(context, alias);
            if (key == null || chain == null) {
                throw new CertificateException("No key for client certificate " + alias);
            }
            KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
            keys.load(null, null);
            keys.setKeyEntry(alias, key, NO_PASSWORD, chain);
            boolean trustAll = hostAuth.shouldTrustAllServerCerts();
            getSchemeRegistry().register(new Scheme(makeScheme(true, trustAll, alias), HTTPS_PORT,
                    sslSocketFactory(keys, trustAll)));
        } catch (CertificateException e) {
            throw e;
        } catch (Exception e) {
            throw new CertificateException("Client certificate " + alias + " not available", e);
        }
    }

    private static SchemeSocketFactory sslSocketFactory(KeyStore keys, boolean trustAll) throws CertificateException {
        try {
            SSLContextBuilder builder = new SSLContextBuilder().loadTrustMaterial(trustAll ? new TrustAllStrategy() : null);
            if (keys != null) {
                builder.loadKeyMaterial(keys, NO_PASSWORD);
            }
            return new TlsSocketFactory(builder.build().getSocketFactory(),
                    trustAll ? NoopHostnameVerifier.INSTANCE : new DefaultHostnameVerifier());
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
    }

    /**
     * TLS sockets whose server host name is checked by the verifier. (The android-all jar holds an
     * older org.apache.http.conn.ssl.SSLSocketFactory that would shadow httpclient's.)
     */
    private static final class TlsSocketFactory implements SchemeLayeredSocketFactory {
        private final javax.net.ssl.SSLSocketFactory factory;
        private final HostnameVerifier verifier;

        TlsSocketFactory(javax.net.ssl.SSLSocketFactory factory, HostnameVerifier verifier) {
            this.factory = factory;
            this.verifier = verifier;
        }

        @Override
        public Socket createSocket(HttpParams params) throws IOException {
            return factory.createSocket();
        }

        @Override
        public Socket connectSocket(Socket socket, InetSocketAddress remote, InetSocketAddress local, HttpParams params)
                throws IOException {
            Socket connected = socket != null ? socket : createSocket(params);
            if (local != null) {
                connected.bind(local);
            }
            connected.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
            connected.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            return verify((SSLSocket) connected, remote.getHostString());
        }

        @Override
        public boolean isSecure(Socket socket) {
            return true;
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
            return verify((SSLSocket) factory.createSocket(socket, target, port, true), target);
        }

        private Socket verify(SSLSocket socket, String host) throws IOException {
            socket.startHandshake();
            if (!verifier.verify(host, socket.getSession())) {
                socket.close();
                throw new SSLPeerUnverifiedException("Server certificate does not match " + host);
            }
            return socket;
        }
    }
}
