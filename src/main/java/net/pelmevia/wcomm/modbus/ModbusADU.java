package net.pelmevia.wcomm.modbus;

/**
 * A MODBUS Application Data Unit: a PDU and whatever the transport adds around it.
 */
public class ModbusADU {

    /**
     * The PDU carried by this ADU.
     */
    protected ModbusPDU m_pdu;

    /**
     * m_pdu stays null until a subclass sets it; getBytes throws NullPointerException before then.
     */
    public ModbusADU() {
    }

    /**
     * @return the PDU carried by this ADU.
     */
    public ModbusPDU getPDU() {
        return m_pdu;
    }

    /**
     * @return the bytes of this ADU; a transport that adds nothing to the PDU gives its bytes.
     */
    public byte[] getBytes() {
        return m_pdu.getBytes();
    }

}
