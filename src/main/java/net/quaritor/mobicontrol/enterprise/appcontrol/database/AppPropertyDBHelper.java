package net.quaritor.mobicontrol.enterprise.appcontrol.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;

/**
 * The app property database: one row per package, in the column order of AppPropertyDBUtils'
 * projection.
 */
public class AppPropertyDBHelper extends SQLiteOpenHelper {

    static final String TABLE_NAME = "appproperty";
    private static final String DATABASE_NAME = "appproperty.db";
    private static final int DATABASE_VERSION = 1;

    public AppPropertyDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Index of the column in AppPropertyDBUtils' projection, so its index in the cursors read there.
     */
    public static int getColumnIndex(String column) {
        return Arrays.asList(AppPropertyDBUtils.columns).indexOf(column);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "component TEXT, "
                + "status INTEGER, "
                + "isEnabledInstall INTEGER, "
                + "isEnabledUninstall INTEGER, "
                + "isMDMInstall INTEGER, "
                + "installCount INTEGER, "
                + "uninstallCount INTEGER, "
                + "crashedCount INTEGER, "
                + "anrCount INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
