package br.ufc.locem.wcomm.can.client;

import net.pelmevia.wcomm.modbus.ModbusADU;
import net.pelmevia.wcomm.modbus.ModbusPDU;

/**
 * Junta a implementacao entre Request e Confirmation
 *
 */
public class CanModbusADU extends ModbusADU {

    /**
     * Creates a new MODBUS Application Data Unit (ADU) wrapping the given PDU
     * bytes.
     *
     * @param pdu the PDU bytes.
     */
    public CanModbusADU(byte[] pdu) {
        super();
        // The whole reply is kept as the PDU; there is no extra CAN header in the ADU.
        m_pdu = new ModbusPDU(pdu);

    }

    /**
     * Inherit javadoc
     *
     * @return the PDU bytes.
     */
    @Override
    public byte[] getBytes() {
        // Returns only the PDU bytes, which is all this ADU holds.
        return m_pdu.getBytes();
    }

}
