package br.ufc.locem.wcomm.can;

import br.ufc.locem.wcomm.can.client.CanController;
import br.ufc.locem.wcomm.can.client.CanMaster;

import java.util.List;

import net.pelmevia.wcomm.can.CanDrivers;
import net.pelmevia.wcomm.can.VirtualCanProvider;
import net.pelmevia.wcomm.modbus.ModbusADU;
import net.pelmevia.wcomm.modbus.ModbusPDU;

/**
 * Does the host program's part: lists the CAN drivers, opens a Modbus connection over the
 * virtual CAN driver, writes a register, reads it back and closes.
 */
public class CanExample {

    /**
     * The host's own bus address; the node's address goes right after it in the controller's
     * arguments.
     */
    private static final int MASTER_ADDRESS = 0x01;

    public static void main(String[] args) throws Exception {
        System.out.println("CAN drivers: " + new CanDrivers().findCanDriverAndHardwares());

        // The driver name picks the CAN provider. "vcan0" must be one of that driver's hardware
        // names, or the device stays closed.
        CanController controller = new CanController("Virtual CAN", "vcan0", MASTER_ADDRESS,
                VirtualCanProvider.NODE_ADDRESS, CanController.PRIORITY, 1, 250000);
        CanDeviceConnection connection = new CanDeviceConnection(new CanMaster(controller),
                "Virtual CAN", "vcan0", VirtualCanProvider.NODE_ADDRESS);
        System.out.println("Connection: " + connection.getName());

        List<ModbusPDU> requests = List.of(
                // Write single register: register 1 = 0x1234.
                new ModbusPDU(new byte[]{0x06, 0x00, 0x01, 0x12, 0x34}),
                // Read holding registers: 3 registers from register 0.
                new ModbusPDU(new byte[]{0x03, 0x00, 0x00, 0x00, 0x03}));
        // The connection connects on its first request. Confirmations come back in request order,
        // so the read sees the write before it. The write's confirmation echoes it: 06 00 01 12
        // 34.
        for (ModbusADU confirmation : connection.processDeviceService(requests)) {
            StringBuilder hex = new StringBuilder();
            for (byte b : confirmation.getBytes()) {
                hex.append(String.format("%02x ", b));
            }
            System.out.println("Confirmation: " + hex.toString().trim());
        }
        // The connection has no close of its own, so it is closed through its master protocol.
        connection.getProtocol().disconnect();
    }
}
