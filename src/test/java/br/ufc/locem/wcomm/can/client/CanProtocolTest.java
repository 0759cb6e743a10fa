/*
 * Checks CanProtocol's J1939 framing with the master as source 1 and the node as destination 2:
 * the RTS, CTS, abort and end-of-message layouts, the data packets with their ID byte and padding,
 * and how CAN ids are built, filtered and parsed. The payload helper strips the sequence number
 * from each packet, so removeDummyBytes gets the same byte list that a receiver collects.
 */
package br.ufc.locem.wcomm.can.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Framing Modbus PDUs as J1939 transport frames and back.
 */
public class CanProtocolTest {

    private final CanProtocol protocol = new CanProtocol(1, 2, CanController.PRIORITY);

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /** The data bytes of all packets, sequence numbers left out. */
    private List<Byte> payload(byte[] pdu) {
        List<Byte> data = new ArrayList<>();
        for (ByteBuffer packet : protocol.buildData(pdu, CanProtocol.PGN_DATA)) {
            for (int i = 1; i < 8; i++) {
                data.add(packet.array()[i]);
            }
        }
        return data;
    }

    @Test
    public void readHoldingRegistersGoesOutAsRtsAndTwoPacketsAndComesBack() {
        byte[] pdu = bytes(0x03, 0x00, 0x02, 0x00, 0x03);

        // The RTS carries 0x10, the size 9 low byte first, 2 packets, 0xFF, then the PGN; 9 is 1
        // ID byte plus 3 dummy bytes plus the 5 PDU bytes, and 9 bytes need 2 packets of 7.
        assertArrayEquals(bytes(0x10, 0x09, 0x00, 0x02, 0xFF, 0x00, 0xEF, 0x00),
                protocol.buildRTS(pdu, CanProtocol.PGN_MODBUS).array());
        List<ByteBuffer> packets = protocol.buildData(pdu, CanProtocol.PGN_DATA);
        assertEquals(2, packets.size());
        // Each packet starts with its sequence number; the first holds ID byte 0x00, three 0xFF
        // dummy bytes and the first 3 PDU bytes, and the second holds the last 2 PDU bytes padded
        // with 0xFF.
        assertArrayEquals(bytes(0x01, 0x00, 0xFF, 0xFF, 0xFF, 0x03, 0x00, 0x02), packets.get(0).array());
        assertArrayEquals(bytes(0x02, 0x00, 0x03, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF), packets.get(1).array());

        // Given the size from the RTS, removeDummyBytes drops the ID byte, the dummy bytes and the
        // trailing padding, giving back the 5-byte PDU.
        assertArrayEquals(pdu, protocol.removeDummyBytes(9, payload(pdu)));
    }

    @Test
    public void idByteAndPaddingFollowTheFunctionCode() {
        // {function code, sub-value, ID byte, dummy bytes}
        int[][] cases = {
            {1, 0, 0x00, 3}, {2, 0, 0x00, 3}, {3, 0, 0x00, 3}, {4, 0, 0x00, 3},
            {5, 0, 0x02, 3}, {6, 0, 0x02, 3},
            {15, 0, 0x04, 2}, {16, 0, 0x04, 2},
            {43, 0, 0x06, 4}, {71, 0, 0x08, 2},
            {66, 0, 0x0A, 4}, {66, 1, 0x0C, 5}, {66, 2, 0x00, 3},
            {67, 0, 0x0E, 7},
            {72, 1, 0x10, 2}, {72, 2, 0x12, 2}, {72, 3, 0x14, 2}, {72, 4, 0x00, 3},
            {0x83, 2, 0x00, 3},
        };
        // The ID byte and dummy count depend on the function code and, for 66 and 72, on the
        // second PDU byte, so each row uses a 4-byte PDU whose second byte is the sub-value.
        for (int[] c : cases) {
            byte[] pdu = bytes(c[0], c[1], 0x11, 0x22);
            String label = "function " + c[0] + " sub " + c[1];
            // For function 43: 1 + 4 + 4 = 9 bytes, and (9 + 6) / 7 = 2 packets, the rounded-up
            // count of 7-byte packets.
            int size = 1 + c[3] + pdu.length;
            ByteBuffer rts = protocol.buildRTS(pdu, CanProtocol.PGN_MODBUS);
            assertEquals(label, size, rts.array()[1]);
            assertEquals(label, (size + 6) / 7, rts.array()[3]);

            List<Byte> data = payload(pdu);
            assertEquals(label, (byte) c[2], (byte) data.get(0));
            for (int i = 1; i <= c[3]; i++) {
                assertEquals(label, CanProtocol.DUMMY_BYTE, (byte) data.get(i));
            }
            assertArrayEquals(label, pdu, protocol.removeDummyBytes(size, data));
        }
    }

    @Test
    public void removeDummyBytesGivesNullForAnEmptyMessage() {
        // An empty list gives null, not an empty PDU.
        assertNull(protocol.removeDummyBytes(9, new ArrayList<>()));
    }

    @Test
    public void controlFramesHaveTheirLayouts() {
        // CTS: 0x11, 3 packets allowed, next packet 1, two 0xFF, then the PGN bytes 0x00 0xEF
        // 0x00.
        assertArrayEquals(bytes(0x11, 0x03, 0x01, 0xFF, 0xFF, 0x00, 0xEF, 0x00),
                protocol.buildCTS((byte) 3, (byte) 1, CanProtocol.PGN_CONTROL).array());
        // Abort: 0xFF, then the reason code, which is 7 for a bad sequence number.
        assertArrayEquals(bytes(0xFF, 0x07, 0xFF, 0xFF, 0xFF, 0x00, 0xEF, 0x00),
                protocol.buildAbort((byte) CanProtocol.AbortReason.BAD_SEQUENCE_NUMBER.code(), CanProtocol.PGN_CONTROL).array());
        // End of message: 0x13, the size 300 as 0x2C 0x01 low byte first, then 43 packets.
        assertArrayEquals(bytes(0x13, 0x2C, 0x01, 0x2B, 0xFF, 0x00, 0xEF, 0x00),
                protocol.endOfMsgAsk(300, 43, CanProtocol.PGN_CONTROL).array());
    }

    @Test
    public void canIdCarriesPriorityPgnDestinationAndSource() {
        // From the top, an id holds the priority bits, the PGN byte, the destination and the
        // source; 0x0CEF0705 is priority 3 shifted to bit 26, then 0xEF, destination 7 and source
        // 5.
        assertEquals(0x18EC0201, protocol.buildCanId(CanProtocol.PGN_CONTROL));
        assertEquals(0x18EB0201, protocol.buildCanId(CanProtocol.PGN_DATA));
        assertEquals(0x0CEF0705, new CanProtocol(5, 7, 3).buildCanId(CanProtocol.PGN_MODBUS));
    }

    @Test
    public void assertSourceAcceptsOnlyFramesFromTheDestinationToTheSource() {
        // Only an id whose destination is this side's source 1 and whose source is its destination
        // 2 is accepted.
        assertTrue(protocol.assertSource(0x18EC0102));
        assertFalse("our own frame", protocol.assertSource(0x18EC0201));
        assertFalse("another sender", protocol.assertSource(0x18EC0103));
        assertFalse("another target", protocol.assertSource(0x18EC0302));
    }

    @Test
    public void extractPgnKeepsThePduFormat() {
        assertEquals(CanProtocol.PGN_DATA, protocol.extractPGN(0x18EB0102));
        assertEquals(CanProtocol.PGN_CONTROL, protocol.extractPGN(0x18EC0102));
        // The low 16 bits do not change the result: 0x18EF1020 gives PGN_MODBUS even though its
        // destination is 0x10.
        assertEquals(CanProtocol.PGN_MODBUS, protocol.extractPGN(0x18EF1020));
    }
}
