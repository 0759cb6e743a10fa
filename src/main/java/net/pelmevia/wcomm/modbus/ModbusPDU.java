package net.pelmevia.wcomm.modbus;

/**
 * A MODBUS Protocol Data Unit: the function code followed by its data.
 */
public class ModbusPDU {

    private final byte[] m_bytes;

    /**
     * Creates a PDU holding the given bytes.
     *
     * @param bytes the function code followed by its data.
     */
    public ModbusPDU(byte[] bytes) {
        // The array is kept as given, not copied, so later changes to it show in getBytes.
        m_bytes = bytes;
    }

    /**
     * @return the bytes of this PDU.
     */
    public byte[] getBytes() {
        return m_bytes;
    }

}
