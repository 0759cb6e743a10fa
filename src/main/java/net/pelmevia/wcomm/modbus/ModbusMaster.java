package net.pelmevia.wcomm.modbus;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The master side of a MODBUS protocol: sends a request and waits for its confirmation.
 */
public abstract class ModbusMaster {

    /**
     * How long to wait for a confirmation, in milliseconds.
     */
    protected int timeout;

    /**
     * How long to wait before each request is sent, in milliseconds.
     */
    protected int transmissionDelay;

    /**
     * How long the device may take before it answers, in milliseconds.
     */
    protected int responseDelay;

    /**
     * How many times a failed request is tried again.
     */
    protected int maximumRetries;

    /**
     * The largest telegram the device accepts, in bytes.
     */
    protected short deviceTelegramSize;

    /**
     * deviceTelegramSize is not set here. It stays 0 until setDeviceTelegramSize is called.
     */
    public ModbusMaster(int timeout, int transmissionDelay, int responseDelay, int maximumRetries) {
        this.timeout = timeout;
        this.transmissionDelay = transmissionDelay;
        this.responseDelay = responseDelay;
        this.maximumRetries = maximumRetries;
    }

    /**
     * Waits the transmission delay before a request is sent.
     */
    protected void transmissionDelay() {
        // A delay of zero or less skips the sleep.
        if (transmissionDelay > 0) {
            try {
                Thread.sleep(transmissionDelay);
            } catch (InterruptedException ex) {
                // An interrupt cuts the delay short and the request is sent anyway. The interrupt
                // flag is set again so that callers still see it.
                Logger.getLogger(ModbusMaster.class.getName()).log(Level.SEVERE, ex.getMessage());
                // Restore interrupted state...
                Thread.currentThread().interrupt();
            }
        }
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setTransmissionDelay(int transmissionDelay) {
        this.transmissionDelay = transmissionDelay;
    }

    public void setResponseDelay(int responseDelay) {
        this.responseDelay = responseDelay;
    }

    /**
     * A short holds sizes only up to 32767 bytes.
     */
    public void setDeviceTelegramSize(short deviceTelegramSize) {
        this.deviceTelegramSize = deviceTelegramSize;
    }

    /**
     * Unlike ModbusHelper.connect, this connect throws no checked exception.
     */
    public abstract void connect();

    public abstract boolean isConnected();

    public abstract void disconnect();

    /**
     * Sends a request and returns its confirmation.
     *
     * @param requestPDU the request.
     * @return the confirmation.
     * @throws NegativeConfirmationException when no positive confirmation arrives.
     */
    public abstract ModbusADU handshaking(ModbusPDU requestPDU) throws NegativeConfirmationException;

}
