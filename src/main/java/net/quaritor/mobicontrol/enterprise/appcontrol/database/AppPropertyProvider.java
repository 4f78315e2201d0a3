package net.quaritor.mobicontrol.enterprise.appcontrol.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves AppPropertyContent.CONTENT_URI over AppPropertyDBHelper. Selections and their arguments
 * are passed to the database unchanged.
 */
public class AppPropertyProvider extends ContentProvider {

    private AppPropertyDBHelper helper;

    @Override
    public boolean onCreate() {
        helper = new AppPropertyDBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(AppPropertyDBHelper.TABLE_NAME, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(AppPropertyDBHelper.TABLE_NAME, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(AppPropertyDBHelper.TABLE_NAME, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(AppPropertyDBHelper.TABLE_NAME, values, selection, selectionArgs);
    }
}
