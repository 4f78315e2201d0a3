package net.quaritor.mobicontrol.exceptions;

/**
 * The call does not exist on this platform version.
 */
public class SotiMdmUnsupportedException extends SotiMdmException {

    public SotiMdmUnsupportedException(String message) {
        super(message);
    }
}
