/*
 * Stand-in for the platform Email and Exchange apps' shared library, which no registry serves: a
 * small working replacement with only the members this project calls, written from its callers.
 */
package com.android.exchange;

/**
 * An EAS command answered with a status other than success.
 */
public class CommandStatusException extends Exception {
    private static final long serialVersionUID = 1L;

    public final int mStatus;

    public CommandStatusException(int status) {
        super("EAS command status " + status);
        mStatus = status;
    }
}
