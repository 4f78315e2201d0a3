package net.quaritor.mobicontrol.androidplus.ops;

import java.util.HashMap;
import java.util.Map;

import net.quaritor.mobicontrol.androidplus.exceptions.SotiAppOpsException;

/**
 * Maps App Ops permission names to op codes; subclasses fill the map for their API level.
 */
abstract class AppOpsOpCodes {

    protected final Map<String, Integer> opCodes = new HashMap<String, Integer>();

    int getOpCode(String permission) throws SotiAppOpsException {
        Integer opCode = opCodes.get(permission);
        if (opCode == null) {
            throw new SotiAppOpsException("Unknown App Ops permission: " + permission);
        }
        return opCode;
    }
}
