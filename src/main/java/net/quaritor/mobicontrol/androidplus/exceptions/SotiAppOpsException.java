package net.quaritor.mobicontrol.androidplus.exceptions;

/**
 * Failure of an App Ops call: an unknown package or permission name, or no App Ops on this
 * platform version.
 */
public class SotiAppOpsException extends Exception {

    public SotiAppOpsException(String message) {
        super(message);
    }

    public SotiAppOpsException(String message, Throwable cause) {
        super(message, cause);
    }
}
