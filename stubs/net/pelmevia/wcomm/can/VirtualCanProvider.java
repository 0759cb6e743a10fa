/*
 * STAND-IN for a CAN interface and the device on its bus. The real providers are driver modules
 * that reach CAN hardware through native libraries; this one keeps its bus in memory, with one
 * simulated Modbus node on it, so that the module's code can run without hardware. It is on the
 * test classpath only.
 */
package net.pelmevia.wcomm.can;

import br.ufc.locem.wcomm.can.client.CanController;
import br.ufc.locem.wcomm.can.client.CanProtocol;

import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.openide.util.lookup.ServiceProvider;

/**
 * Virtual CAN driver with two channels, "vcan0" and "vcan1", and one Modbus node at
 * {@link #NODE_ADDRESS} on its bus. The node plays the device's side of the J1939 transport and
 * holds 16 holding registers.
 */
@ServiceProvider(service = CanProvider.class)
public class VirtualCanProvider extends CanProvider {

    /**
     * The address of the simulated Modbus node.
     */
    public static final int NODE_ADDRESS = 0x02;

    private static final String[] CHANNELS = {"vcan0", "vcan1"};

    /**
     * Bus and device latency: each frame that the node sends is readable this long after the
     * one before it.
     */
    private static final long FRAME_GAP_NANOS = TimeUnit.MILLISECONDS.toNanos(5);

    private static final long READ_WAIT_NANOS = TimeUnit.MILLISECONDS.toNanos(10);

    private record Frame(int canId, byte[] data, long due) {
    }

    private String driver;
    private int channelMask;
    private int baudrate;
    private boolean open;
    private final Deque<Frame> toMaster = new ArrayDeque<>();
    private long lastDue;

    private final int[] registers = new int[16];
    private int requestSize;
    private int requestPackets;
    private final List<Byte> requestData = new ArrayList<>();
    private List<ByteBuffer> replyPackets = new ArrayList<>();

    @Override
    public String name() {
        return "Virtual CAN";
    }

    @Override
    public boolean isLinuxSupported() {
        return true;
    }

    @Override
    public boolean isWindowsSupported() {
        return true;
    }

    @Override
    public boolean isX86Supported() {
        return true;
    }

    @Override
    public String[] getDrivers() {
        return CHANNELS.clone();
    }

    @Override
    public synchronized boolean initDriver(String hardware) {
        driver = Arrays.asList(CHANNELS).contains(hardware) ? hardware : null;
        return driver != null;
    }

    @Override
    public synchronized boolean configureChannel(int channel, int baudrate) {
        this.channelMask = channel;
        this.baudrate = baudrate;
        return true;
    }

    @Override
    public synchronized boolean startStop(boolean startStop) {
        open = startStop && driver != null;
        return open == startStop;
    }

    @Override
    public synchronized boolean isOpenPort() {
        return open;
    }

    @Override
    public synchronized boolean cleanUp() {
        driver = null;
        return true;
    }

    @Override
    public synchronized boolean flushQueue() {
        toMaster.clear();
        return true;
    }

    @Override
    public synchronized boolean transmit(int canId, byte[] data, int size) {
        if (!open) {
            return false;
        }
        // Only frames whose destination (bits 8 to 15) is the node are answered.
        if (((canId >> 8) & 0xFF) == NODE_ADDRESS) {
            receive(canId, Arrays.copyOf(data, size));
        }
        return true;
    }

    @Override
    public synchronized int readMessageBuffer(byte[] buffer, IntByReference canId) {
        long deadline = System.nanoTime() + READ_WAIT_NANOS;
        while (true) {
            Frame next = toMaster.peek();
            long now = System.nanoTime();
            if (next != null && next.due() <= now) {
                toMaster.poll();
                System.arraycopy(next.data(), 0, buffer, 0, next.data().length);
                canId.setValue(next.canId());
                return next.data().length;
            }
            long until = next == null ? deadline : Math.min(deadline, next.due());
            if (until <= now) {
                return 0;
            }
            try {
                TimeUnit.NANOSECONDS.timedWait(this, until - now);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
    }

    /**
     * The node's side of the transport: a CTS for an RTS, end-of-message and the reply's RTS
     * after the last data packet, and the reply's packets for a CTS.
     */
    private void receive(int canId, byte[] frame) {
        int master = canId & 0xFF;
        CanProtocol protocol = new CanProtocol(NODE_ADDRESS, master, CanController.PRIORITY);
        int pgn = protocol.extractPGN(canId);
        if (pgn == CanProtocol.PGN_CONTROL && frame[0] == CanProtocol.TPCM_RTS) {
            requestSize = (frame[2] & 0xFF) << 8 | frame[1] & 0xFF;
            requestPackets = frame[3] & 0xFF;
            requestData.clear();
            send(master, CanProtocol.PGN_CONTROL, protocol.buildCTS(frame[3], (byte) 1, CanProtocol.PGN_CONTROL));
        } else if (pgn == CanProtocol.PGN_CONTROL && frame[0] == CanProtocol.TPCM_CTS) {
            // frame[1] packets are asked for, from packet number frame[2].
            for (int n = frame[2]; n < frame[2] + frame[1] && n <= replyPackets.size(); n++) {
                send(master, CanProtocol.PGN_DATA, replyPackets.get(n - 1));
            }
        } else if (pgn == CanProtocol.PGN_DATA) {
            for (int i = 1; i < frame.length; i++) {
                requestData.add(frame[i]);
            }
            if ((frame[0] & 0xFF) == requestPackets) {
                send(master, CanProtocol.PGN_CONTROL, protocol.endOfMsgAsk(requestSize, requestPackets, CanProtocol.PGN_CONTROL));
                byte[] reply = answer(protocol.removeDummyBytes(requestSize, requestData));
                send(master, CanProtocol.PGN_CONTROL, protocol.buildRTS(reply, CanProtocol.PGN_MODBUS));
                replyPackets = protocol.buildData(reply, CanProtocol.PGN_DATA);
            }
        }
    }

    private void send(int master, int pgn, ByteBuffer frame) {
        int canId = CanController.PRIORITY << 26 | pgn << 8 | master << 8 | NODE_ADDRESS;
        lastDue = Math.max(System.nanoTime(), lastDue) + FRAME_GAP_NANOS;
        toMaster.add(new Frame(canId, frame.array(), lastDue));
        notifyAll();
    }

    /**
     * Answers a Modbus request PDU: read holding registers (3) and write single register (6).
     */
    private byte[] answer(byte[] request) {
        int function = request[0] & 0xFF;
        if (function != CanProtocol.READ_HOLDING_REG && function != CanProtocol.WRITE_SINGLE_REG) {
            return exception(function, 0x01);
        }
        int address = (request[1] & 0xFF) << 8 | request[2] & 0xFF;
        int value = (request[3] & 0xFF) << 8 | request[4] & 0xFF;
        if (function == CanProtocol.WRITE_SINGLE_REG) {
            if (address >= registers.length) {
                return exception(function, 0x02);
            }
            registers[address] = value;
            return request;
        }
        // For function 3 the second word is the number of registers.
        if (address + value > registers.length) {
            return exception(function, 0x02);
        }
        byte[] reply = new byte[2 + 2 * value];
        reply[0] = (byte) function;
        reply[1] = (byte) (2 * value);
        for (int i = 0; i < value; i++) {
            reply[2 + 2 * i] = (byte) (registers[address + i] >> 8);
            reply[3 + 2 * i] = (byte) registers[address + i];
        }
        return reply;
    }

    /**
     * An exception reply: the function code with 0x80 set, then the exception code.
     */
    private static byte[] exception(int function, int code) {
        return new byte[]{(byte) (function | 0x80), (byte) code};
    }
}
