/*
 * Stand-in for the Email app's content provider (authority com.android.email.provider) and, when
 * registered under com.google.android.gm.email.provider, for the Gmail app's: plain SQLite in
 * memory, with only the tables these jobs touch. Tests and the example register it in the
 * Robolectric host.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class EmailProvider extends ContentProvider {
    private static final List<String> TABLES = Arrays.asList("account", "hostauth", "credential", "mailbox");
    private static final String[] SCHEMA = {
        "CREATE TABLE account (_id INTEGER PRIMARY KEY AUTOINCREMENT, displayName TEXT, emailAddress TEXT,"
                + " syncKey TEXT, syncLookback INTEGER, syncInterval INTEGER, hostAuthKeyRecv INTEGER,"
                + " hostAuthKeySend INTEGER, flags INTEGER, senderName TEXT, ringtoneUri TEXT, protocolVersion TEXT,"
                + " securitySyncKey TEXT, signature TEXT, policyKey INTEGER, pingDuration INTEGER, isDefault INTEGER)",
        "CREATE TABLE hostauth (_id INTEGER PRIMARY KEY AUTOINCREMENT, protocol TEXT, address TEXT, port INTEGER,"
                + " flags INTEGER, login TEXT, password TEXT, domain TEXT, certAlias TEXT, credentialKey INTEGER,"
                + " serverCert BLOB)",
        "CREATE TABLE credential (_id INTEGER PRIMARY KEY AUTOINCREMENT, provider TEXT, accessToken TEXT)",
        "CREATE TABLE mailbox (_id INTEGER PRIMARY KEY AUTOINCREMENT, displayName TEXT, serverId TEXT,"
                + " parentServerId TEXT, type INTEGER, accountKey INTEGER)"
    };

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : SCHEMA) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!TABLES.contains(table)) {
            throw new IllegalArgumentException("Unknown table " + uri);
        }
        return table;
    }

    /** A row URI (table/id) adds its id to the selection, as the first argument. */
    private static String selection(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] arguments(Uri uri, String[] arguments) {
        if (uri.getPathSegments().size() < 2) {
            return arguments;
        }
        String[] all = new String[arguments == null ? 1 : arguments.length + 1];
        all[0] = uri.getPathSegments().get(1);
        if (arguments != null) {
            System.arraycopy(arguments, 0, all, 1, arguments.length);
        }
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection(uri, selection),
                arguments(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, where the Email app's provider returns a MIME type for each
        // URI it serves.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Unlike the Email app's provider, insert, update and delete here notify no content
        // observers of the change.
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection(uri, selection), arguments(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection(uri, selection),
                arguments(uri, selectionArgs));
    }
}
