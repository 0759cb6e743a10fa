package net.pelmevia.wcomm.deviceconnections;

import org.json.JSONArray;

/**
 * Lists the CAN drivers that the host program can offer its user.
 */
public interface CommCanDrivers {

    /**
     * @return one object per CAN driver, with its name ("name") and its hardware names ("hdw").
     */
    public JSONArray findCanDriverAndHardwares();

}
