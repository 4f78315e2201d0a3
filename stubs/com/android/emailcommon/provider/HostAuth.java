/*
 * Stand-in for the platform Email and Exchange apps' shared library, which no registry serves: a
 * small working replacement with only the members this project calls, written from its callers.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Server, login and connection flags of one direction (receive or send) of an account.
 */
public class HostAuth extends EmailContent {
    public static Uri CONTENT_URI = Uri.parse("content://" + EmailContent.AUTHORITY + "/hostauth");

    public static final int FLAG_SSL = 0x01;
    public static final int FLAG_TRUST_ALL = 0x08;

    public String mProtocol;
    public String mAddress;
    public int mPort;
    public int mFlags;
    public String mLogin;
    public String mPassword;
    public String mDomain;
    public String mClientCertAlias;
    public long mCredentialKey = -1;
    public byte[] mServerCert;
    public transient Credential mCredential;

    public HostAuth() {
        mBaseUri = CONTENT_URI;
    }

    public void setLogin(String login, String password) {
        mLogin = login;
        mPassword = password;
    }

    public boolean shouldUseSsl() {
        return (mFlags & FLAG_SSL) != 0;
    }

    public boolean shouldTrustAllServerCerts() {
        return (mFlags & FLAG_TRUST_ALL) != 0;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("protocol", mProtocol);
        values.put("address", mAddress);
        values.put("port", mPort);
        values.put("flags", mFlags);
        values.put("login", mLogin);
        values.put("password", mPassword);
        values.put("domain", mDomain);
        values.put("certAlias", mClientCertAlias);
        values.put("credentialKey", mCredentialKey);
        values.put("serverCert", mServerCert);
        return values;
    }

    @Override
    public void restore(Cursor cursor) {
        // Looks columns up by name, where the platform HostAuth reads fixed projection positions;
        // a cursor missing any of these eleven columns throws here.
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        mProtocol = cursor.getString(cursor.getColumnIndexOrThrow("protocol"));
        mAddress = cursor.getString(cursor.getColumnIndexOrThrow("address"));
        mPort = cursor.getInt(cursor.getColumnIndexOrThrow("port"));
        mFlags = cursor.getInt(cursor.getColumnIndexOrThrow("flags"));
        mLogin = cursor.getString(cursor.getColumnIndexOrThrow("login"));
        mPassword = cursor.getString(cursor.getColumnIndexOrThrow("password"));
        mDomain = cursor.getString(cursor.getColumnIndexOrThrow("domain"));
        mClientCertAlias = cursor.getString(cursor.getColumnIndexOrThrow("certAlias"));
        mCredentialKey = cursor.getLong(cursor.getColumnIndexOrThrow("credentialKey"));
        mServerCert = cursor.getBlob(cursor.getColumnIndexOrThrow("serverCert"));
    }
}
