package net.quaritor.mobicontrol.exceptions;

/**
 * Failure of a device management call.
 */
public class SotiMdmException extends Exception {

    public SotiMdmException(String message) {
        super(message);
    }
}
