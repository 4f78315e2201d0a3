/*
 * Reads and changes App Ops modes for packages by turning a permission name into an op code
 * through the injected AppOpsOpCodes table and calling the platform AppOpsManager. Per-package
 * calls first resolve the package's uid through PackageManager, and a missing package becomes a
 * SotiAppOpsException. The bulk setter takes the list from getAppOpsPackageList and applies
 * setAppOpsPermissionMode to each entry, so one failing package stops the loop with an exception.
 */
package net.quaritor.mobicontrol.androidplus.ops;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.AppOpsManager.PackageOps;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.androidplus.exceptions.SotiAppOpsException;

import org.jetbrains.annotations.NotNull;

class AppOpsServiceManagerImpl implements AppOpsServiceManager {

    private AppOpsOpCodes opCodes;

    private AppOpsManager appOpsManager;

    private PackageManager packageManager;

    /**
     * The table passed in decides which permission names resolve; the provider picks the one for
     * the running API level.
     */
    @TargetApi(21)
    AppOpsServiceManagerImpl(@NotNull Context context, AppOpsOpCodes opCodes) {
        appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        packageManager = context.getApplicationContext().getPackageManager();
        this.opCodes = opCodes;
    }

    @Override
    public void setAppOpsPermissionModeForAll(String permission, int mode) throws SotiAppOpsException {
        List<String> packageList = getAppOpsPackageList(permission);
        for (String pkg : packageList) {
            setAppOpsPermissionMode(permission, mode, pkg);
        }
    }

    @Override
    public int getAppOpsPermissionModeForAll(String permission) throws SotiAppOpsException {
        // Answers MODE_ALLOWED as soon as any package has a mode other than MODE_ERRORED for this
        // op, so a package in MODE_IGNORED also counts; a null or empty list leaves MODE_ERRORED.
        int[] ops = { opCodes.getOpCode(permission) };
        List<PackageOps> packages = appOpsManager.getPackagesForOps(ops);
        int mode = AppOpsManager.MODE_ERRORED;
        if (packages != null) {
            for (PackageOps pkg : packages) {
                // Only one op was requested, so index 0 is that op's entry.
                if (pkg.getOps().get(0).getMode() != AppOpsManager.MODE_ERRORED) {
                    mode = AppOpsManager.MODE_ALLOWED;
                    break;
                }
            }
        }
        return mode;
    }

    @Override
    public int getAppOpsPermissionMode(String permission, String packageName) throws SotiAppOpsException {
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            int[] ops = { opCodes.getOpCode(permission) };
            // The uid from the package lookup is passed because App Ops keys its entries by uid
            // and package name together.
            List<PackageOps> packageList = appOpsManager.getOpsForPackage(info.uid, packageName, ops);
            if (packageList != null) {
                for (PackageOps pack : packageList) {
                    if (packageName.equals(pack.getPackageName())) {
                        return pack.getOps().get(0).getMode();
                    }
                }
            }

            // Reached when the platform holds no entry of this op for the package; throwing here
            // reuses the catch below, so this case is also reported as package not found.
            throw new NameNotFoundException(packageName);
        } catch (NameNotFoundException e) {
            throw new SotiAppOpsException("Package not found!", e);
        }
    }

    @Override
    public void setAppOpsPermissionMode(String permission, int mode, String packageName) throws SotiAppOpsException {
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            appOpsManager.setMode(opCodes.getOpCode(permission), info.uid, packageName, mode);
        } catch (NameNotFoundException e) {
            throw new SotiAppOpsException("Package not found!", e);
        }
    }

    @Override
    public List<String> getAppOpsPackageList(String permission) throws SotiAppOpsException {
        int[] ops = { opCodes.getOpCode(permission) };
        List<PackageOps> packageList = appOpsManager.getPackagesForOps(ops);
        List<String> packages = new ArrayList<String>();
        if (packageList != null) {
            for (PackageOps pack : packageList) {
                packages.add(pack.getPackageName());
            }
        }
        return packages;
    }
}
