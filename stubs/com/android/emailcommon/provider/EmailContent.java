/*
 * Stand-in for the platform Email and Exchange apps' shared library, which no registry serves: a
 * small working replacement with only the members this project calls, written from its callers.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * A row of the Email app's provider.
 */
public abstract class EmailContent {
    public static final String AUTHORITY = "com.android.email.provider";
    public static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private static final long NOT_SAVED = -1;

    public Uri mBaseUri;
    public long mId = NOT_SAVED;

    public abstract ContentValues toContentValues();

    public abstract void restore(Cursor cursor);

    protected Uri getContentNotificationUri() {
        return mBaseUri;
    }

    public boolean isSaved() {
        return mId != NOT_SAVED;
    }

    /**
     * Inserts this row at mBaseUri and takes its id from the returned URI.
     */
    public Uri save(Context context) {
        if (isSaved()) {
            throw new UnsupportedOperationException();
        }
        Uri uri = context.getContentResolver().insert(mBaseUri, toContentValues());
        if (uri != null) {
            mId = Long.parseLong(uri.getLastPathSegment());
        }
        return uri;
    }
}
