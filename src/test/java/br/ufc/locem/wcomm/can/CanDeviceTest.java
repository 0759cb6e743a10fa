package br.ufc.locem.wcomm.can;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.ufc.locem.wcomm.can.client.CanController;
import br.ufc.locem.wcomm.can.client.CanProtocol;

import java.nio.ByteBuffer;

import net.pelmevia.wcomm.can.VirtualCanProvider;

import org.junit.After;
import org.junit.Test;

/**
 * A CAN channel on the virtual driver, exchanging raw frames with its node.
 */
public class CanDeviceTest {

    /**
     * A CAN ID holds the destination in bits 8 to 15 and the source in bits 0 to 7. For example,
     * 0x18EC0000 | 0x02 << 8 | 0x01 = 0x18EC0201.
     */
    private static final int MASTER = 0x01;
    /** Priority 6, control or data PGN, the node as destination and the master as source. */
    private static final int TO_NODE = 0x18EC0000 | VirtualCanProvider.NODE_ADDRESS << 8 | MASTER;
    /**
     * PDU format 0xEB carries data packets; 0xEC carries control frames.
     */
    private static final int DATA_TO_NODE = 0x18EB0000 | VirtualCanProvider.NODE_ADDRESS << 8 | MASTER;
    /**
     * Source and destination are swapped, giving 0x18EC0102.
     */
    private static final int FROM_NODE = 0x18EC0000 | MASTER << 8 | VirtualCanProvider.NODE_ADDRESS;

    private final CanDevice device = new CanDevice("Virtual CAN");
    private final CanProtocol protocol = new CanProtocol(MASTER, VirtualCanProvider.NODE_ADDRESS, CanController.PRIORITY);

    @After
    public void close() {
        device.close();
    }

    /** Reads frames until one arrives, for at most a second. */
    private byte[] nextFrame() {
        long end = System.currentTimeMillis() + 1000;
        byte[] frame;
        do {
            frame = device.readBuffer();
        } while (frame[0] == 0 && System.currentTimeMillis() < end);
        return frame;
    }

    @Test
    public void anRtsToTheNodeIsAnsweredWithItsCts() throws Exception {
        device.open("vcan0", 1, 250000);
        assertTrue(device.isOpen());

        byte[] pdu = {0x03, 0x00, 0x00, 0x00, 0x01};
        device.writeBytes(TO_NODE, protocol.buildRTS(pdu, CanProtocol.PGN_MODBUS).array());

        // The 5-byte PDU, the ID byte and 3 dummy bytes make 9 bytes: (9 + 6) / 7 = 2 packets,
        // starting at packet 1.
        assertArrayEquals(protocol.buildCTS((byte) 2, (byte) 1, CanProtocol.PGN_CONTROL).array(), nextFrame());
        assertEquals(FROM_NODE, device.getLastRxCanId());

        device.close();
        assertFalse(device.isOpen());
    }

    @Test
    public void framesWrittenFromOneArrayByOffsetReachTheNodeWhole() throws Exception {
        device.open("vcan1", 1, 250000);
        // An unsupported function fits one packet: the RTS at offset 0, the packet at offset 8.
        byte[] pdu = {0x11};
        ByteBuffer frames = ByteBuffer.allocate(16);
        frames.put(protocol.buildRTS(pdu, CanProtocol.PGN_MODBUS).array());
        frames.put(protocol.buildData(pdu, CanProtocol.PGN_DATA).get(0).array());

        // Each write takes 8 bytes starting at its offset in the shared array.
        device.writeBytes(TO_NODE, frames.array(), 0, 8);
        assertEquals(CanProtocol.TPCM_CTS, nextFrame()[0]);
        device.writeBytes(DATA_TO_NODE, frames.array(), 8, 8);

        // End of message for 5 bytes in 1 packet.
        assertArrayEquals(protocol.endOfMsgAsk(5, 1, CanProtocol.PGN_CONTROL).array(), nextFrame());
        // The node answers with exception 01, announced by its RTS.
        assertArrayEquals(protocol.buildRTS(new byte[]{(byte) 0x91, 0x01}, CanProtocol.PGN_MODBUS).array(), nextFrame());
    }

    @Test
    public void hardwareTheDriverDoesNotHaveLeavesTheDeviceClosed() {
        // "can9" is not one of the driver's hardware names.
        device.open("can9", 1, 250000);
        assertFalse(device.isOpen());
    }
}
