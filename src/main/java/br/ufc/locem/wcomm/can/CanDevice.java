package br.ufc.locem.wcomm.can;

import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.util.Arrays;

import net.pelmevia.wcomm.can.CanProvider;

/**
 * Wraps the CAN provider registered under driverName; every call looks the provider up again by
 * that name, so instances sharing a name share one channel.
 */
public class CanDevice {

    private byte[] messageBuffer = new byte[2048];
    private final String driverName;
    private int lastTxCanId = 0;
    private int lastRxCanId = 0;

    public CanDevice(String driverName) {
        this.driverName = driverName;
    }

    public void writeBytes(int canId, byte[] msg, int offset, int messageLenght) throws IOException {

        lastTxCanId = canId;
        byte[] message = Arrays.copyOfRange(msg, offset, offset + messageLenght);
        CanProvider.getInstance(driverName).transmit(canId, message, message.length);
    }

    /**
     * Write data using the {@link #lastTxCanId} as the canId.
     *
     * @param msg to transmit.
     * @throws IOException when something bad happens.
     */
    public void writeBytes(byte[] msg) throws IOException {
        // Until a write with an explicit id has happened, this sends with id 0.
        writeBytes(lastTxCanId, msg);
    }

    /**
     * Writes the byte-array to the CAN bus with the given identifier.
     *
     * @param canId the CAN identifier of the message, remembered as the last
     * transmitted identifier.
     * @param msg to transmit.
     * @throws IOException when something bad happens.
     */
    public void writeBytes(int canId, byte[] msg) throws IOException {
        lastTxCanId = canId;
        CanProvider.getInstance(driverName).transmit(canId, msg, msg.length);
    }

    /**
     * Initializes the driver for the given hardware, configures the channel and
     * starts it.
     */
    public void open(String hardware, int channelMask, int baudrate) {

        // Order matters: the driver must be initialised before the channel is configured, and the
        // channel configured before it is started.
        CanProvider.getInstance(driverName).initDriver(hardware);
        CanProvider.getInstance(driverName).configureChannel(channelMask, baudrate);
        CanProvider.getInstance(driverName).startStop(true);

    }

    public boolean isOpen() {
        return CanProvider.getInstance(driverName).isOpenPort();
    }

    /**
     * Close this connection.
     */
    public void close() {

        // Stops the channel before cleaning up the driver, the reverse of open.
        CanProvider.getInstance(driverName).startStop(false);
        CanProvider.getInstance(driverName).cleanUp();
    }

    public byte[] readBuffer() {
        // Each read gets a fresh 8-byte frame buffer, so earlier returned arrays are not
        // overwritten by later reads.
        byte[] b = new byte[8];
        IntByReference iref = new IntByReference();
        CanProvider.getInstance(driverName).readMessageBuffer(b, iref);

        // The id of the frame just read is kept so callers can check its source and PGN
        // afterwards.
        lastRxCanId = iref.getValue();

        messageBuffer = b;

        return messageBuffer;

    }

    public int getLastRxCanId() {
        return this.lastRxCanId;
    }

    public void flushQueue() {
        CanProvider.getInstance(driverName).flushQueue();
    }

}
