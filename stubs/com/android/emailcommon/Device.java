/*
 * Stand-in for the platform Email and Exchange apps' shared library, which no registry serves: a
 * small working replacement with only the members this project calls, written from its callers.
 */
package com.android.emailcommon;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The EAS device id of this installation.
 */
public final class Device {
    private static final String DEVICE_ID_FILE = "deviceName";

    private Device() {
    }

    /**
     * Made once and kept in the app's files, so every later call gives the same id.
     */
    public static synchronized String getDeviceId(Context context) throws IOException {
        File file = new File(context.getFilesDir(), DEVICE_ID_FILE);
        if (file.exists()) {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        }
        String id = "androidc" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        Files.write(file.toPath(), id.getBytes(StandardCharsets.UTF_8));
        return id;
    }
}
