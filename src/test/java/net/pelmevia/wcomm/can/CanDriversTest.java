/*
 * Checks CanDrivers' JSON listing against the one provider registered on this classpath.
 */
package net.pelmevia.wcomm.can;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The CAN drivers registered in the default Lookup, with their hardware.
 */
public class CanDriversTest {

    @Test
    public void listsTheVirtualDriverWithItsChannels() {
        JSONArray drivers = new CanDrivers().findCanDriverAndHardwares();

        assertEquals(1, drivers.length());
        JSONObject driver = drivers.getJSONObject(0);
        assertEquals("Virtual CAN", driver.getString("name"));
        // They are compared as JSON text, so the hardware names must come in the driver's order,
        // "vcan0" before "vcan1".
        assertEquals(new JSONArray(new String[]{"vcan0", "vcan1"}).toString(), driver.getJSONArray("hdw").toString());
    }
}
