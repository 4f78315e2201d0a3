/*
 * Stand-in for the platform Email and Exchange apps' shared library, which no registry serves: a
 * small working replacement with only the members this project calls, written from its callers.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * An e-mail account of the Email app, with its receive and send host auths.
 */
public class Account extends EmailContent {
    public static Uri CONTENT_URI = Uri.parse("content://" + EmailContent.AUTHORITY + "/account");

    public String mDisplayName;
    public String mEmailAddress;
    public String mSyncKey;
    public int mSyncLookback;
    public int mSyncInterval;
    public long mHostAuthKeyRecv;
    public long mHostAuthKeySend;
    public String mSenderName;
    public String mSignature;
    public long mPolicyKey;
    public String mProtocolVersion;
    public String mSecuritySyncKey;
    public long mPingDuration;
    public boolean mIsDefault;
    public transient android.accounts.Account mAmAccount;
    public transient HostAuth mHostAuthRecv;
    public transient HostAuth mHostAuthSend;

    public Account() {
        mBaseUri = CONTENT_URI;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    @Override
    public ContentValues toContentValues() {
        // Writes only these fourteen columns, unlike the Email app's Account, whose
        // toContentValues also writes its flags and further columns that this stub does not have.
        ContentValues values = new ContentValues();
        values.put("displayName", mDisplayName);
        values.put("emailAddress", mEmailAddress);
        values.put("syncKey", mSyncKey);
        values.put("syncLookback", mSyncLookback);
        values.put("syncInterval", mSyncInterval);
        values.put("hostAuthKeyRecv", mHostAuthKeyRecv);
        values.put("hostAuthKeySend", mHostAuthKeySend);
        values.put("senderName", mSenderName);
        values.put("signature", mSignature);
        values.put("policyKey", mPolicyKey);
        values.put("protocolVersion", mProtocolVersion);
        values.put("securitySyncKey", mSecuritySyncKey);
        values.put("pingDuration", mPingDuration);
        values.put("isDefault", mIsDefault);
        return values;
    }

    @Override
    public void restore(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        mDisplayName = cursor.getString(cursor.getColumnIndexOrThrow("displayName"));
        mEmailAddress = cursor.getString(cursor.getColumnIndexOrThrow("emailAddress"));
        mSyncKey = cursor.getString(cursor.getColumnIndexOrThrow("syncKey"));
        mSyncLookback = cursor.getInt(cursor.getColumnIndexOrThrow("syncLookback"));
        mSyncInterval = cursor.getInt(cursor.getColumnIndexOrThrow("syncInterval"));
        mHostAuthKeyRecv = cursor.getLong(cursor.getColumnIndexOrThrow("hostAuthKeyRecv"));
        mHostAuthKeySend = cursor.getLong(cursor.getColumnIndexOrThrow("hostAuthKeySend"));
        mSenderName = cursor.getString(cursor.getColumnIndexOrThrow("senderName"));
        mSignature = cursor.getString(cursor.getColumnIndexOrThrow("signature"));
        mPolicyKey = cursor.getLong(cursor.getColumnIndexOrThrow("policyKey"));
        mProtocolVersion = cursor.getString(cursor.getColumnIndexOrThrow("protocolVersion"));
        mSecuritySyncKey = cursor.getString(cursor.getColumnIndexOrThrow("securitySyncKey"));
        mPingDuration = cursor.getLong(cursor.getColumnIndexOrThrow("pingDuration"));
        mIsDefault = cursor.getInt(cursor.getColumnIndexOrThrow("isDefault")) == 1;
    }
}
