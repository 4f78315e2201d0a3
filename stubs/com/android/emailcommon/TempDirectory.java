/*
 * Stand-in for the platform Email and Exchange apps' shared library, which no registry serves: a
 * small working replacement with only the members this project calls, written from its callers.
 */
package com.android.emailcommon;

import android.content.Context;

import java.io.File;

/**
 * Where the e-mail code puts its temporary files: the app's cache directory.
 */
public final class TempDirectory {
    private static File sTempDirectory;

    private TempDirectory() {
    }

    public static void setTempDirectory(Context context) {
        sTempDirectory = context.getCacheDir();
    }
}
