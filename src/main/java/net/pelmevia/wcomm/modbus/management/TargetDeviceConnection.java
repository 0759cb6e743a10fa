package net.pelmevia.wcomm.modbus.management;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

import net.pelmevia.wcomm.modbus.ModbusADU;
import net.pelmevia.wcomm.modbus.ModbusHelper;
import net.pelmevia.wcomm.modbus.ModbusMaster;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.NegativeConfirmationException;
import net.pelmevia.wcomm.modbus.exception.ServerFailureException;

/**
 * A named connection to one MODBUS target device.
 */
public abstract class TargetDeviceConnection {

    /**
     * name is null until setName is called.
     */
    private String name;

    /**
     * @param protocol the connection's MODBUS master protocol; subclasses keep it under their own
     * type.
     */
    public TargetDeviceConnection(ModbusMaster protocol) {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sends each request PDU to the device and returns the confirmations, in order.
     *
     * @param indicationPDUs the requests.
     * @return one confirmation per request.
     * @throws ServerFailureException when the server fails.
     * @throws UnknownHostException when the device cannot be found.
     * @throws NegativeConfirmationException when a request gets no positive confirmation.
     * @throws IOException when the transport fails.
     */
    public abstract List<? extends ModbusADU> processDeviceService(List<? extends ModbusPDU> indicationPDUs) throws ServerFailureException, UnknownHostException, NegativeConfirmationException, IOException;

    /**
     * A CAN connection returns the same helper on every call.
     */
    public abstract ModbusHelper getModbusHelper();

}
