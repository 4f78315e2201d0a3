package net.quaritor.mobicontrol.enterprise.email;

/**
 * Result codes of e-mail account operations, with the platform e-mail result code of each.
 */
enum EmailErrorCode {
    NO_ERROR(-1),
    UNSPECIFIED_EXCEPTION(0),
    IOERROR(1),
    AUTHENTICATION_FAILED(5),
    SECURITY_POLICIES_REQUIRED(7),
    PROTOCOL_VERSION_UNSUPPORTED(9),
    CERTIFICATE_VALIDATION_ERROR(10),
    AUTHENTICATION_FAILED_OR_SERVER_ERROR(13),
    ACCESS_DENIED(14),
    CLIENT_CERTIFICATE_ERROR(17),
    /** The agent's own code: a folder sync that failed. */
    FOLDER_SYNC_ERROR(100);

    private final int nativeError;

    EmailErrorCode(int nativeError) {
        this.nativeError = nativeError;
    }

    int getNativeError() {
        return nativeError;
    }
}
