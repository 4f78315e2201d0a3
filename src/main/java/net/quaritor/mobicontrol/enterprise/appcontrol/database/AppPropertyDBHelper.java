package net.quaritor.mobicontrol.enterprise.appcontrol.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;
import java.util.List;

/**
 * The app property database: one row per package, in the column order of AppPropertyDBUtils'
 * projection.
 */
public class AppPropertyDBHelper extends SQLiteOpenHelper {

    static final String TABLE_NAME = "appproperty";
    private static final String DATABASE_NAME = "appproperty.db";
    private static final int DATABASE_VERSION = 1;

    private static final List<String> COLUMNS = Arrays.asList(
            "_id",
            "component",
            "status",
            "isEnabledInstall",
            "isEnabledUninstall",
            "isMDMInstall",
            "installCount",
            "uninstallCount",
            "crashedCount",
            "anrCount");

    public AppPropertyDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Index of the column in the table, which is also its index in a cursor over all columns.
     */
    public static int a(String column) {
        return COLUMNS.indexOf(column);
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
