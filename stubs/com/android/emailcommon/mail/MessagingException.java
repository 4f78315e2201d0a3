/*
 * Stand-in for the platform Email and Exchange apps' shared library, which no registry serves: a
 * small working replacement with only the members this project calls, written from its callers.
 */
package com.android.emailcommon.mail;

/**
 * A failure of a mail operation, with the platform's e-mail result code as its type.
 */
public class MessagingException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int mExceptionType;

    public MessagingException(int exceptionType) {
        super("MessagingException type " + exceptionType);
        mExceptionType = exceptionType;
    }

    public MessagingException(String message, Throwable cause) {
        super(message, cause);
        mExceptionType = 0;
    }

    public int getExceptionType() {
        return mExceptionType;
    }
}
