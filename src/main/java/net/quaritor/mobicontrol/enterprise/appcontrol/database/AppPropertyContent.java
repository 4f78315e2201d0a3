package net.quaritor.mobicontrol.enterprise.appcontrol.database;

import android.net.Uri;

/**
 * Address of the app property store served by AppPropertyProvider.
 */
public final class AppPropertyContent {

    public static final String AUTHORITY = "net.quaritor.mobicontrol.appproperty";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + AppPropertyDBHelper.TABLE_NAME);

    private AppPropertyContent() {}
}
