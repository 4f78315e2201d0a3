/*
 * Stores per-package application properties behind a content provider, one row per package keyed
 * by the component column: a status, install and uninstall permission flags, an MDM-install flag
 * and four counters. Reads go through findAppProperty, which queries by package name and converts
 * the first row with readAppProperty; getPersistentAppProperty turns an absent result into null.
 * Each setter and increment reads the row first. It inserts a freshly built record when none
 * exists, and otherwise writes only the one changed column through updateExistingRecord. Getters
 * fall back to permissive defaults when a package has no row.
 */
package net.quaritor.mobicontrol.enterprise.appcontrol.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Slog;

import com.google.common.base.Optional;

import net.quaritor.mobicontrol.enterprise.appcontrol.AppPropertyInfo;

import org.jetbrains.annotations.Nullable;

public final class AppPropertyDBUtils {

    /**
     * Private, so the class is only a holder of static methods.
     */
    private AppPropertyDBUtils() {}

    /**
     * Projection for the query in findAppProperty. readAppProperty takes column positions from
     * AppPropertyDBHelper.getColumnIndex rather than from the cursor, so the order here must match
     * the positions that helper returns.
     */
    static final String[] columns = new String[] {
            "_id",
            "component",
            "status",
            "isEnabledInstall",
            "isEnabledUninstall",
            "isMDMInstall",
            "installCount",
            "uninstallCount",
            "crashedCount",
            "anrCount"
    };


    /**
     * Deletes app property record from the database.
     */
    public static int deleteAppProperty(Context context, String packageName) {
        // Matches the component column exactly and returns the provider's count of removed rows,
        // which is 0 when the package had no row.
        return context.getContentResolver().delete(AppPropertyContent.CONTENT_URI,
                "component = ? ", new String[] {packageName});
    }

    /**
     * A null selection with null arguments deletes every row in the table, not one package's row.
     */
    public static int purgeAppProperties(Context context) {
        return context.getContentResolver().delete(AppPropertyContent.CONTENT_URI, null, null);
    }


    /**
     * A failed query is handled like a missing row: the exception is logged at verbose level and
     * absent is returned, so no exception reaches the public getters and setters.
     */
    private static Optional<AppPropertyInfo> findAppProperty(Context context, String packageName) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    AppPropertyContent.CONTENT_URI,
                    columns,
                    "component = ? ",
                    new String[] {packageName},
                    null);

            // A null cursor and an empty result both fall through to absent; when several rows
            // match, only the first is read.
            if (cursor != null && cursor.moveToFirst()) {
                return Optional.of(readAppProperty(packageName, cursor));
            }
            return Optional.absent();
        } catch (Exception e) {
            Slog.v("soti-mdm-service", "[findAppProperty] Err=" + e);
            return Optional.absent();
        } finally {
            // Runs on every path, including the early returns inside try, so the cursor is always
            // released.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds the full column set for an insert, leaving out _id so the provider assigns it. Status
     * is stored as the raw int from getStatus, and readAppProperty reads each boolean back by
     * comparing the stored int with 1.
     */
    public static ContentValues toContentValues(final AppPropertyInfo prop) {
        ContentValues values = new ContentValues();
        values.put("component", prop.packageName);
        values.put("status", prop.appStatus.getStatus());
        values.put("isEnabledInstall", prop.isEnabledInstall);
        values.put("isEnabledUninstall", prop.isEnabledUninstall);
        values.put("isMDMInstall", prop.isMDMInstall);
        values.put("installCount", prop.installCount);
        values.put("uninstallCount", prop.uninstallCount);
        values.put("crashedCount", prop.crashedCount);
        values.put("anrCount", prop.anrCount);
        return values;
    }

    /**
     * The package name comes from the caller, not the row, because the query already matched
     * component against it. A flag is true only when its stored int is exactly 1, so 0 or any
     * other value reads as false.
     */
    private static AppPropertyInfo readAppProperty(String packageName, Cursor cursor) {

        int statusInt = cursor.getInt(
                AppPropertyDBHelper.getColumnIndex("status"));

        boolean uninstall = cursor.getInt(
                AppPropertyDBHelper.getColumnIndex("isEnabledUninstall")) == 1;

        boolean install = cursor.getInt(
                AppPropertyDBHelper.getColumnIndex("isEnabledInstall")) == 1;

        boolean isMDMInstall = cursor.getInt(
                AppPropertyDBHelper.getColumnIndex("isMDMInstall")) == 1;

        int installCount = cursor.getInt(
                AppPropertyDBHelper.getColumnIndex("installCount"));

        int uninstallCount = cursor.getInt(
                AppPropertyDBHelper.getColumnIndex("uninstallCount"));

        int crashedCount = cursor.getInt(
                AppPropertyDBHelper.getColumnIndex("crashedCount"));

        int anrCount = cursor.getInt(
                AppPropertyDBHelper.getColumnIndex("anrCount"));


        return AppPropertyInfo.newBuilder()
                .withPackageName(packageName)
                .withAppStatus(AppPropertyInfo.AppStatus.fromRaw(statusInt))
                .withIsEnabledInstall(install)
                .withIsEnabledUninstall(uninstall)
                .withIsMDMInstall(isMDMInstall)
                .withInstallCount(installCount)
                .withUninstallCount(uninstallCount)
                .withCrashedCount(crashedCount)
                .withAnrCount(anrCount)
                .build();
    }

    /**
     * Returns @null if there is no DB record for the specified package.
     * Caller will have to create DB record if it wants to.
     *
     * @param packageName specified package
     * @return null or found `AppPropertyInfo`
     */
    @Nullable
    public static AppPropertyInfo getPersistentAppProperty(final Context context, String packageName) {
        // Callers then deal only with null, both for a missing row and for a query that failed.
        final Optional<AppPropertyInfo> found = findAppProperty(context, packageName);
        return found.isPresent() ? found.get() : null;
    }

    /**
     * Applications that are not present in DB table are considered by default as MDMInstall.
     */
    public static boolean isMDMInstall(final Context context, String packageName) {
        final AppPropertyInfo prop = getPersistentAppProperty(context, packageName);
        // No row means true. A package never recorded returns true, while a row whose isMDMInstall
        // is stored as 0 returns false.
        return prop == null || prop.isMDMInstall;
    }

    /**
     * Applications that are not present in DB table are considered by default as MDMInstall.
     * Will create DB record on demand if it is not found in DB.
     */
    @Nullable
    public static AppPropertyInfo setMDMInstall(final Context context, String packageName, boolean isMDMInstall) {
        // A new record sets only the requested flag; its other fields keep whatever the
        // AppPropertyInfo builder leaves them as.
        AppPropertyInfo prop = getPersistentAppProperty(context, packageName);
        if (prop == null) {
            prop = AppPropertyInfo.newBuilder()
                    .withPackageName(packageName)
                    .withIsMDMInstall(isMDMInstall)
                    .build();

            // The result is null when the insert returns no row URI.
            return insertNewRecord(context, prop);
        }

        // When the value already matches, no provider call is made and the record as read is
        // returned.
        if (prop.isMDMInstall == isMDMInstall) {
            // up-to-date
            return prop;
        }

        // The object is changed before the write so that the returned record carries the new
        // value. The ContentValues hold only this column, so the row's other columns are left as
        // stored.
        prop.isMDMInstall = isMDMInstall;

        final ContentValues values = new ContentValues();
        values.put("isMDMInstall", prop.isMDMInstall);
        return updateExistingRecord(context, prop, values);

    }


    /**
     * Applications that are not present in DB table are considered by default as EnabledInstall.
     */
    public static boolean isEnabledInstall(final Context context, String packageName) {
        final AppPropertyInfo prop = getPersistentAppProperty(context, packageName);
        // A package with no row returns true; only a stored row with the flag off returns false.
        return prop == null || prop.isEnabledInstall;
    }


    /**
     * Applications that are not present in DB table are considered by default as EnabledInstall.
     * Will create DB record on demand if it is not found in DB.
     */
    public static AppPropertyInfo setEnabledInstall(final Context context, String packageName, boolean isEnabledInstall) {
        // Follows the same read, then insert or update flow as setMDMInstall, applied to the
        // isEnabledInstall column.
        AppPropertyInfo prop = getPersistentAppProperty(context, packageName);
        if (prop == null) {
            prop = AppPropertyInfo.newBuilder()
                    .withPackageName(packageName)
                    .withIsEnabledInstall(isEnabledInstall)
                    .build();
            return insertNewRecord(context, prop);
        }

        if (prop.isEnabledInstall == isEnabledInstall) {
            // up-to-date
            return prop;
        }

        prop.isEnabledInstall = isEnabledInstall;

        final ContentValues values = new ContentValues();
        values.put("isEnabledInstall", prop.isEnabledInstall);
        return updateExistingRecord(context, prop, values);
    }

    /**
     * Applications that are not present in DB table are considered by default as EnabledUninstall.
     */
    public static boolean isEnabledUninstall(final Context context, String packageName) {
        final AppPropertyInfo prop = getPersistentAppProperty(context, packageName);
        return prop == null || prop.isEnabledUninstall;
    }

    /**
     * Applications that are not present in DB table are considered by default as EnabledUninstall.
     * Will create DB record on demand if it is not found in DB.
     */
    public static AppPropertyInfo setEnabledUninstall(final Context context, String packageName, boolean isEnabledUninstall) {
        // Follows the same flow as setMDMInstall, applied to the isEnabledUninstall column.
        AppPropertyInfo prop = getPersistentAppProperty(context, packageName);
        if (prop == null) {
            prop = AppPropertyInfo.newBuilder()
                    .withPackageName(packageName)
                    .withIsEnabledUninstall(isEnabledUninstall)
                    .build();
            return insertNewRecord(context, prop);
        }

        if (prop.isEnabledUninstall == isEnabledUninstall) {
            // up-to-date
            return prop;
        }

        prop.isEnabledUninstall = isEnabledUninstall;

        final ContentValues values = new ContentValues();
        values.put("isEnabledUninstall", prop.isEnabledUninstall);
        return updateExistingRecord(context, prop, values);
    }


    /**
     * Applications that are not present in DB table are considered by default as "DEFAULT" status.
     */
    public static AppPropertyInfo.AppStatus getAppStatus(final Context context, String packageName) {
        final AppPropertyInfo prop = getPersistentAppProperty(context, packageName);
        // With no row, the result is DEFAULT rather than null, so callers can use the result
        // without a null check.
        return prop == null ? AppPropertyInfo.AppStatus.DEFAULT : prop.appStatus;
    }


    /**
     * Applications that are not present in DB table are considered by default as "DEFAULT" status.
     * Will create DB record on demand if it is not found in DB.
     */
    public static AppPropertyInfo setAppStatus(final Context context, String packageName, AppPropertyInfo.AppStatus status) {
        AppPropertyInfo prop = getPersistentAppProperty(context, packageName);
        if (prop == null) {
            prop = AppPropertyInfo.newBuilder()
                    .withPackageName(packageName)
                    .withAppStatus(status)
                    .build();
            return insertNewRecord(context, prop);
        }

        // Compares the raw ints from getStatus, the value that is persisted, so a match means the
        // stored column would not change.
        if (prop.appStatus.getStatus() == status.getStatus()) {
            // up-to-date
            return prop;
        }

        prop.appStatus = status;

        final ContentValues values = new ContentValues();
        values.put("status", prop.appStatus.getStatus());
        return updateExistingRecord(context, prop, values);
    }

    /**
     * A package with no row starts at 1, which counts this install. Otherwise the stored count
     * goes up by one and only that column is written: a stored 4 becomes 5, both in the row and in
     * the returned object.
     */
    public static AppPropertyInfo incrementInstallCount(final Context context, String packageName) {
        AppPropertyInfo prop = getPersistentAppProperty(context, packageName);
        if (prop == null) {
            prop = AppPropertyInfo.newBuilder()
                    .withPackageName(packageName)
                    .withInstallCount(1)
                    .build();
            return insertNewRecord(context, prop);
        }

        prop.installCount++;

        final ContentValues values = new ContentValues();
        values.put("installCount", prop.installCount);
        return updateExistingRecord(context, prop, values);
    }

    /**
     * Follows the same pattern as incrementInstallCount, applied to the uninstallCount column.
     */
    public static AppPropertyInfo incrementUninstallCount(final Context context, String packageName) {
        AppPropertyInfo prop = getPersistentAppProperty(context, packageName);
        if (prop == null) {
            prop = AppPropertyInfo.newBuilder()
                    .withPackageName(packageName)
                    .withUninstallCount(1)
                    .build();
            return insertNewRecord(context, prop);
        }

        prop.uninstallCount++;

        final ContentValues values = new ContentValues();
        values.put("uninstallCount", prop.uninstallCount);
        return updateExistingRecord(context, prop, values);
    }

    /**
     * Follows the same pattern as incrementInstallCount, applied to the crashedCount column.
     */
    public static AppPropertyInfo incrementCrashedCount(final Context context, String packageName) {
        AppPropertyInfo prop = getPersistentAppProperty(context, packageName);
        if (prop == null) {
            prop = AppPropertyInfo.newBuilder()
                    .withPackageName(packageName)
                    .withCrashedCount(1)
                    .build();
            return insertNewRecord(context, prop);
        }

        prop.crashedCount++;

        final ContentValues values = new ContentValues();
        values.put("crashedCount", prop.crashedCount);
        return updateExistingRecord(context, prop, values);
    }

    /**
     * Follows the same pattern as incrementInstallCount, applied to the anrCount column.
     */
    public static AppPropertyInfo incrementAnrCount(final Context context, String packageName) {
        AppPropertyInfo prop = getPersistentAppProperty(context, packageName);
        if (prop == null) {
            prop = AppPropertyInfo.newBuilder()
                    .withPackageName(packageName)
                    .withAnrCount(1)
                    .build();
            return insertNewRecord(context, prop);
        }

        prop.anrCount++;

        final ContentValues values = new ContentValues();
        values.put("anrCount", prop.anrCount);
        return updateExistingRecord(context, prop, values);
    }


    @Nullable
    public static AppPropertyInfo insertNewRecord(final Context context, AppPropertyInfo prop) {
        // Writes every column from toContentValues. It returns the same prop when the provider
        // gives back a row URI and null otherwise, and each setter passes that on as its own
        // result.
        final Uri uri = context.getContentResolver().insert(AppPropertyContent.CONTENT_URI, AppPropertyDBUtils.toContentValues(prop));
        return uri != null ? prop : null;
    }

    @Nullable
    public static AppPropertyInfo updateExistingRecord(final Context context, AppPropertyInfo prop, ContentValues values) {
        // With null values the whole record is written from toContentValues. The setters pass a
        // single-column set, so only that column changes.
        values = values == null ? AppPropertyDBUtils.toContentValues(prop) : values;
        // The where clause matches component against prop.packageName, so prop must carry the
        // package name of the row to change.
        int res = context.getContentResolver().update(AppPropertyContent.CONTENT_URI,
                values,
                "component = ? ",
                new String[] {prop.packageName});
        // Any non-negative row count, including 0, yields prop; only a negative count yields null.
        return res >= 0 ? prop : null;
    }

}
