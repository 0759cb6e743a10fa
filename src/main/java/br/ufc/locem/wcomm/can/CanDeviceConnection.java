package br.ufc.locem.wcomm.can;

import br.ufc.locem.wcomm.can.client.CanMaster;
import br.ufc.locem.wcomm.can.client.ModbusCanHelper;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import net.pelmevia.wcomm.modbus.ModbusADU;
import net.pelmevia.wcomm.modbus.ModbusHelper;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.NegativeConfirmationException;
import net.pelmevia.wcomm.modbus.exception.ServerFailureException;
import net.pelmevia.wcomm.modbus.management.TargetDeviceConnection;

/**
 * Modbus target connection that carries each request PDU over CAN through a CanMaster.
 */
public class CanDeviceConnection extends TargetDeviceConnection {

    /**
     * The MODBUS master protocol for this MODBUS connection.
     */
    protected CanMaster m_protocol;

    private ModbusHelper helper;

    /**
     * Creates a new MODBUS connection to the specified target device, using the
     * specified MODBUS master protocol.
     *
     * @param protocol This MODBUS connection's MODBUS master protocol.
     * @param driverName the name of the CAN driver.
     * @param hardwareName the name of the CAN hardware.
     * @param unitId the unit identifier used in this connection's name.
     */
    public CanDeviceConnection(CanMaster protocol, String driverName, String hardwareName, int unitId) {
        super(protocol);
        setName(createName(driverName, hardwareName, unitId));
        m_protocol = protocol;
    }

    public final static String createName(String driverName, String hardwareName, int unitId) {
        return "CAN/" + driverName + "/" + hardwareName + "/@" + unitId;
    }

    public CanMaster getProtocol() {
        return m_protocol;
    }

    public void setProtocolParams(int intTimeout, int intTransmissionDelay, int intResponseDelay, short shortDeviceTelegramSize) {

        m_protocol.setTimeout(intTimeout);
        m_protocol.setTransmissionDelay(intTransmissionDelay);
        m_protocol.setResponseDelay(intResponseDelay);
        m_protocol.setDeviceTelegramSize(shortDeviceTelegramSize);
    }

    /**
     * Inherit Javadoc.
     *
     * @throws net.pelmevia.wcomm.modbus.exception.ServerFailureException
     * @throws java.net.UnknownHostException
     * @throws net.pelmevia.wcomm.modbus.NegativeConfirmationException
     * @throws java.io.IOException
     */
    @Override
    public synchronized List<? extends ModbusADU> processDeviceService(List<? extends ModbusPDU> indicationPDUs) throws ServerFailureException, UnknownHostException, NegativeConfirmationException, IOException {
        List<ModbusADU> confirmationADUs = new ArrayList<>();
        // Connects lazily on the first request, which also opens the device and starts the receive
        // task.
        if (!m_protocol.isConnected()) {
            m_protocol.connect();
        }
        // One handshake per PDU, in order; the first failing one throws and the rest are not sent.
        for (ModbusPDU indicationPduSlice : indicationPDUs) {

            confirmationADUs.add(m_protocol.handshaking(indicationPduSlice));
        }
        return confirmationADUs;
    }

    @Override
    public ModbusHelper getModbusHelper() {
        // Created once and reused.
        if (this.helper == null) {
            this.helper = new ModbusCanHelper(this.m_protocol);
        }
        return this.helper;
    }

}
