/*
 * Checks that a CanDeviceConnection's Modbus helper is one shared object tied to the CanMaster it
 * was built with, and that connecting, exchanging a PDU and disconnecting all go through that
 * helper.
 */
package br.ufc.locem.wcomm.can.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import br.ufc.locem.wcomm.can.CanDeviceConnection;

import net.pelmevia.wcomm.can.VirtualCanProvider;
import net.pelmevia.wcomm.modbus.ModbusPDU;

import org.junit.Test;

/**
 * The Modbus helper of a CAN connection.
 */
public class ModbusCanHelperTest {

    @Test
    public void theConnectionsHelperExchangesRequestsOverItsMaster() throws Exception {
        CanMaster master = new CanMaster(new CanController("Virtual CAN", "vcan0", 0x01,
                VirtualCanProvider.NODE_ADDRESS, CanController.PRIORITY, 1, 250000));
        CanDeviceConnection connection = new CanDeviceConnection(master, "Virtual CAN", "vcan0",
                VirtualCanProvider.NODE_ADDRESS);
        ModbusCanHelper helper = (ModbusCanHelper) connection.getModbusHelper();
        // getModbusHelper returns the same helper on each call.
        assertSame(helper, connection.getModbusHelper());
        assertSame(master, helper.getProtocol());

        helper.connect();
        assertTrue(helper.isConnected());
        // Writes 7 to register 15, the last of the virtual node's 16 registers; the echoed request
        // is the positive confirmation.
        ModbusPDU reply = helper.handshaking(new ModbusPDU(new byte[]{0x06, 0x00, 0x0F, 0x00, 0x07}));
        assertArrayEquals(new byte[]{0x06, 0x00, 0x0F, 0x00, 0x07}, reply.getBytes());

        helper.disconnect();
        assertFalse(helper.isConnected());
    }
}
