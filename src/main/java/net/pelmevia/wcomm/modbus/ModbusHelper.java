package net.pelmevia.wcomm.modbus;

/**
 * Adapts a MODBUS master protocol to the host program's requests.
 */
public abstract class ModbusHelper {

    /**
     * The exchanges go through getProtocol's master, which connect opens and disconnect closes.
     */
    public abstract void connect() throws Exception;

    public abstract boolean isConnected();

    public abstract void disconnect();

    /**
     * Exchanges a request for its confirmation with the device.
     *
     * @param requestPDU the request.
     * @return the confirmation's PDU.
     * @throws NegativeConfirmationException when no positive confirmation arrives.
     */
    protected abstract ModbusPDU handshaking(ModbusPDU requestPDU) throws NegativeConfirmationException;

    /**
     * The CAN connection's helper returns the same CanMaster the connection was built with.
     */
    public abstract ModbusMaster getProtocol();

}
