/*
 * Drives Modbus PDUs through a CanDeviceConnection built on a CanMaster and CanController, against
 * the virtual driver's node on "vcan0". Each test builds its connection through connect, which
 * stores it so the @After method can disconnect it. The tests check one confirmation per request,
 * the node's exception reply and the timeout after retries.
 */
package br.ufc.locem.wcomm.can;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.ufc.locem.wcomm.can.client.CanController;
import br.ufc.locem.wcomm.can.client.CanMaster;

import java.util.List;

import net.pelmevia.wcomm.can.VirtualCanProvider;
import net.pelmevia.wcomm.modbus.ModbusADU;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.NegativeConfirmationException;

import org.junit.After;
import org.junit.Test;

/**
 * Modbus requests over CAN through a connection, joined as the example joins it.
 */
public class CanDeviceConnectionTest {

    /**
     * Every call to connect sets this field, and the tear-down reads it, so each test must call
     * connect.
     */
    private CanDeviceConnection connection;

    /**
     * The master is always at 0x01, and nodeAddress is the target of both the controller and the
     * connection, so an address with no node gives a connection that nobody answers.
     */
    private CanDeviceConnection connect(int nodeAddress) {
        CanController controller = new CanController("Virtual CAN", "vcan0", 0x01, nodeAddress,
                CanController.PRIORITY, 1, 250000);
        connection = new CanDeviceConnection(new CanMaster(controller), "Virtual CAN", "vcan0", nodeAddress);
        return connection;
    }

    @After
    public void disconnect() {
        connection.getProtocol().disconnect();
    }

    @Test
    public void aWriteThenAReadGiveOneConfirmationEachAndTheReadShowsTheWrite() throws Exception {
        CanDeviceConnection device = connect(VirtualCanProvider.NODE_ADDRESS);
        // Not connected yet: processDeviceService opens the link itself, as the assertion after it
        // shows.
        assertFalse(device.getProtocol().isConnected());

        List<? extends ModbusADU> confirmations = device.processDeviceService(List.of(
                new ModbusPDU(new byte[]{0x06, 0x00, 0x05, 0x0A, 0x0B}),
                new ModbusPDU(new byte[]{0x03, 0x00, 0x05, 0x00, 0x01})));

        assertTrue(device.getProtocol().isConnected());
        assertEquals(2, confirmations.size());
        // A write single register confirmation echoes the request: 0x0A0B is stored in register 5.
        assertArrayEquals(new byte[]{0x06, 0x00, 0x05, 0x0A, 0x0B}, confirmations.get(0).getBytes());
        // Reading one register from 5 gives function 3, byte count 2, then the value just written,
        // so the two requests reach the node in list order.
        assertArrayEquals(new byte[]{0x03, 0x02, 0x0A, 0x0B}, confirmations.get(1).getBytes());
    }

    @Test
    public void anUnsupportedFunctionComesBackAsTheNodesExceptionReply() throws Exception {
        List<? extends ModbusADU> confirmations = connect(VirtualCanProvider.NODE_ADDRESS)
                .processDeviceService(List.of(new ModbusPDU(new byte[]{0x04, 0x00, 0x00, 0x00, 0x01})));

        assertArrayEquals(new byte[]{(byte) 0x84, 0x01}, confirmations.get(0).getBytes());
    }

    @Test
    public void noAnswerEndsInTimeoutAfterTheRetries() throws Exception {
        // The virtual bus only answers frames whose destination is its node at NODE_ADDRESS, so
        // address 9 gets no reply.
        CanDeviceConnection device = connect(0x09);
        device.setProtocolParams(300, 0, 0, (short) CanMaster.DEFAULT_TELEGRAM_SIZE);

        long start = System.currentTimeMillis();
        try {
            device.processDeviceService(List.of(new ModbusPDU(new byte[]{0x03, 0x00, 0x00, 0x00, 0x01})));
            fail("no node answers at address 9");
        } catch (NegativeConfirmationException e) {
            assertEquals("Timeout", e.getMessage());
        }
        // One try and three retries of 300 ms each.
        assertTrue(System.currentTimeMillis() - start >= 4 * 300);
    }
}
