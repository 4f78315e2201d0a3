/*
 * Stand-in for the platform Email and Exchange apps' shared library, which no registry serves: a
 * small working replacement with only the members this project calls, written from its callers.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Objects;

/**
 * An OAuth credential of a host auth.
 */
public class Credential extends EmailContent {
    public static final Uri CONTENT_URI = Uri.parse("content://" + EmailContent.AUTHORITY + "/credential");

    public String mProviderId;
    public String mAccessToken;

    public Credential() {
        mBaseUri = CONTENT_URI;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("provider", mProviderId);
        values.put("accessToken", mAccessToken);
        return values;
    }

    @Override
    public void restore(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        mProviderId = cursor.getString(cursor.getColumnIndexOrThrow("provider"));
        mAccessToken = cursor.getString(cursor.getColumnIndexOrThrow("accessToken"));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Credential)) {
            return false;
        }
        Credential other = (Credential) o;
        return Objects.equals(mProviderId, other.mProviderId) && Objects.equals(mAccessToken, other.mAccessToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mProviderId, mAccessToken);
    }
}
