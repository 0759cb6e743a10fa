/*
 * Checks a CanController on the virtual "vcan1" channel: a reply of several packets from the node
 * arrives whole, and closing stops the receive task quickly enough for the device to be reopened
 * and used. Requests go out through sendMessageToDevice, and replies are polled with getResponse.
 */
package br.ufc.locem.wcomm.can.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import net.pelmevia.wcomm.can.VirtualCanProvider;

import org.junit.Test;

/**
 * A message sent with RTS/CTS and the device's reply reassembled.
 */
public class CanControllerTest {

    private static CanController controller() {
        return new CanController("Virtual CAN", "vcan1", 0x01, VirtualCanProvider.NODE_ADDRESS,
                CanController.PRIORITY, 1, 250000);
    }

    /**
     * Polls getResponse every 10 ms up to 100 times, so it gives up after about one second and
     * returns null if no reply has been reassembled.
     */
    private static byte[] exchange(CanController controller, byte[] request) throws InterruptedException {
        controller.sendMessageToDevice(request);
        byte[] reply = null;
        for (int i = 0; i < 100 && reply == null; i++) {
            Thread.sleep(10);
            reply = controller.getResponse();
        }
        return reply;
    }

    @Test
    public void aReplyOfSeveralPacketsArrivesWhole() throws Exception {
        CanController controller = controller();
        controller.openDevice();
        try {
            // All 16 registers: 34 bytes, with the ID byte and padding 6 packets.
            byte[] reply = exchange(controller, new byte[]{0x03, 0x00, 0x00, 0x00, 0x10});

            assertNotNull(reply);
            // Function 3 for 16 registers: 1 function byte, 1 count byte and 32 data bytes make
            // 34.
            assertEquals(34, reply.length);
            assertEquals(0x03, reply[0]);
            assertEquals(32, reply[1]);
        } finally {
            controller.closeDevice();
        }
    }

    @Test
    public void closingEndsTheReceiveTaskAtOnceAndTheDeviceOpensAgain() throws Exception {
        CanController controller = controller();
        controller.openDevice();
        long start = System.currentTimeMillis();
        controller.closeDevice();
        // closeDevice waits at most 300 ms for the receive task to end.
        assertTrue(System.currentTimeMillis() - start < 300);

        // The second exchange only succeeds if opening again restarts the device and its receive
        // task after the close.
        controller.openDevice();
        try {
            assertNotNull(exchange(controller, new byte[]{0x03, 0x00, 0x00, 0x00, 0x01}));
        } finally {
            controller.closeDevice();
        }
    }
}
