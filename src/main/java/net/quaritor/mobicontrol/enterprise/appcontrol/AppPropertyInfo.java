package net.quaritor.mobicontrol.enterprise.appcontrol;

/**
 * Per-package application properties kept in the app property store.
 */
public class AppPropertyInfo {

    /**
     * Application status as stored in the "status" column.
     */
    public enum AppStatus {
        DEFAULT(0),
        ALLOWED(1),
        BLOCKED(2);

        private final int status;

        AppStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }

        /**
         * Returns DEFAULT for a stored value that no status has.
         */
        public static AppStatus fromRaw(int raw) {
            for (AppStatus appStatus : values()) {
                if (appStatus.status == raw) {
                    return appStatus;
                }
            }
            return DEFAULT;
        }
    }

    public String packageName;
    public AppStatus appStatus;
    public boolean isEnabledInstall;
    public boolean isEnabledUninstall;
    public boolean isMDMInstall;
    public int installCount;
    public int uninstallCount;
    public int crashedCount;
    public int anrCount;

    private AppPropertyInfo() {
    }

    /**
     * A builder whose defaults are those of a package with no record.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final AppPropertyInfo info = new AppPropertyInfo();

        private Builder() {
            info.appStatus = AppStatus.DEFAULT;
            info.isEnabledInstall = true;
            info.isEnabledUninstall = true;
            info.isMDMInstall = true;
        }

        public Builder withPackageName(String packageName) {
            info.packageName = packageName;
            return this;
        }

        public Builder withAppStatus(AppStatus appStatus) {
            info.appStatus = appStatus;
            return this;
        }

        public Builder withIsEnabledInstall(boolean isEnabledInstall) {
            info.isEnabledInstall = isEnabledInstall;
            return this;
        }

        public Builder withIsEnabledUninstall(boolean isEnabledUninstall) {
            info.isEnabledUninstall = isEnabledUninstall;
            return this;
        }

        public Builder withIsMDMInstall(boolean isMDMInstall) {
            info.isMDMInstall = isMDMInstall;
            return this;
        }

        public Builder withInstallCount(int installCount) {
            info.installCount = installCount;
            return this;
        }

        public Builder withUninstallCount(int uninstallCount) {
            info.uninstallCount = uninstallCount;
            return this;
        }

        public Builder withCrashedCount(int crashedCount) {
            info.crashedCount = crashedCount;
            return this;
        }

        public Builder withAnrCount(int anrCount) {
            info.anrCount = anrCount;
            return this;
        }

        public AppPropertyInfo build() {
            return info;
        }
    }
}
