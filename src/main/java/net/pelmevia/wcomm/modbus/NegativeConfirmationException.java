package net.pelmevia.wcomm.modbus;

/**
 * Thrown when a MODBUS request gets no positive confirmation.
 */
public class NegativeConfirmationException extends Exception {

    /**
     * A CAN connection that gets no answer after its retries gives the message "Timeout".
     */
    public NegativeConfirmationException(String message) {
        super(message);
    }

}
