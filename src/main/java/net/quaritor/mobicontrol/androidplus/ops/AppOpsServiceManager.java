package net.quaritor.mobicontrol.androidplus.ops;

import java.util.List;

import net.quaritor.mobicontrol.androidplus.exceptions.SotiAppOpsException;

/**
 * Reads and sets App Ops modes by permission name.
 */
public interface AppOpsServiceManager {

    void setAppOpsPermissionModeForAll(String permission, int mode) throws SotiAppOpsException;

    int getAppOpsPermissionModeForAll(String permission) throws SotiAppOpsException;

    int getAppOpsPermissionMode(String permission, String packageName) throws SotiAppOpsException;

    void setAppOpsPermissionMode(String permission, int mode, String packageName) throws SotiAppOpsException;

    List<String> getAppOpsPackageList(String permission) throws SotiAppOpsException;
}
