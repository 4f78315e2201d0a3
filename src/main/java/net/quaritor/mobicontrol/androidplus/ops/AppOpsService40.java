package net.quaritor.mobicontrol.androidplus.ops;

import java.util.List;

import net.quaritor.mobicontrol.androidplus.exceptions.SotiAppOpsException;

/**
 * An AppOpsServiceManager for Android versions before Lollipop. All methods throw a
 * {@link SotiAppOpsException}.
 */
class AppOpsService40 implements AppOpsServiceManager {

    private static final String NOT_SUPPORTED = "App Ops are not supported on this version of Android";

    @Override
    public void setAppOpsPermissionModeForAll(String permission, int mode) throws SotiAppOpsException {
        throw new SotiAppOpsException(NOT_SUPPORTED);
    }

    @Override
    public int getAppOpsPermissionModeForAll(String permission) throws SotiAppOpsException {
        throw new SotiAppOpsException(NOT_SUPPORTED);
    }

    @Override
    public int getAppOpsPermissionMode(String permission, String packageName) throws SotiAppOpsException {
        throw new SotiAppOpsException(NOT_SUPPORTED);
    }

    @Override
    public void setAppOpsPermissionMode(String permission, int mode, String packageName) throws SotiAppOpsException {
        throw new SotiAppOpsException(NOT_SUPPORTED);
    }

    @Override
    public List<String> getAppOpsPackageList(String permission) throws SotiAppOpsException {
        throw new SotiAppOpsException(NOT_SUPPORTED);
    }
}
