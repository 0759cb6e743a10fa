/*
 * Adapts a CanController to ModbusMaster. handshaking wraps the PDU bytes in a CanModbusADU and
 * hands them to the controller. It then polls the controller until a reply or abort marker arrives
 * or the timeout passes, retrying before raising NegativeConfirmationException. connect,
 * isConnected and disconnect map to opening, checking and closing the controller's device. The
 * retry loop holds the controller's monitor, so masters sharing one controller run one exchange at
 * a time.
 */
package br.ufc.locem.wcomm.can.client;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import net.pelmevia.wcomm.modbus.ModbusADU;
import net.pelmevia.wcomm.modbus.ModbusMaster;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.NegativeConfirmationException;

/**
 * You MODBUS master CAN J1939. This is a master, you need know than this is
 * only a MODBUS protocol master, because for the moment you may need send a RTS
 * to make a handshaking before send a message;
 *
 */
public class CanMaster extends ModbusMaster {

    public static final int DEFAULT_TIMEOUT = 10000;

    public static final int DEFAULT_TRANSMISSION_DELAY = 0;

    public static final int DEFAULT_RESPONSE_DELAY = 0;

    public static final int DEFAULT_MAXIMUM_RETRIES = 3;

    public static final int DEFAULT_TELEGRAM_SIZE = 40;

    private final CanController controller;

    public CanMaster(CanController controller) {
        this(controller,
                CanMaster.DEFAULT_TIMEOUT,
                CanMaster.DEFAULT_TRANSMISSION_DELAY,
                CanMaster.DEFAULT_RESPONSE_DELAY,
                CanMaster.DEFAULT_MAXIMUM_RETRIES);
    }

    public CanMaster(CanController controller, int timeout,
            int transmissionDelay, int responseDelay, int maximumRetries) {
        super(timeout, transmissionDelay, responseDelay, maximumRetries);
        this.controller = controller;
    }

    @Override
    public void connect() {
        controller.openDevice();
    }

    @Override
    public boolean isConnected() {
        return controller.isOpenDevice();
    }

    @Override
    public void disconnect() {

        controller.closeDevice();

    }

    /**
     * intRetries starts at -1, so the first pass counts as 0. With maximumRetries 3, a request is
     * sent up to four times before "Timeout". A null reply and any reply whose first byte is zero
     * both count as failures, the latter being the controller's abort marker.
     */
    private ModbusADU MODBUSClientActivity(ModbusADU requestADU) throws NegativeConfirmationException {
        int intRetries = -1;
        byte[] reply;
        synchronized (controller) {
            do {
                intRetries++;
                transmissionDelay();
                try {
                    sendRequest(requestADU.getBytes());
                } catch (IOException ex) {
                    throw new NegativeConfirmationException("Send Not OK");
                }
                reply = receiveResponse();
                // no reply or a single zero byte (abort) means the request failed
                if (reply == null || (reply.length > 0 && reply[0] == 0)) {
                    if (intRetries < this.maximumRetries) {
                        continue;
                    } else {
                        throw new NegativeConfirmationException("Timeout");
                    }
                } else {
                    // The reply bytes become the PDU of the returned ADU, with no header removed.
                    return new CanModbusADU(reply);
                }

            } while (true);
        }
    }

    private ModbusADU buildRequest(ModbusPDU requestPDU) {
        //To maintain integrity, a CanModbusADU is expected.
        return new CanModbusADU(requestPDU.getBytes());
    }

    private void sendRequest(byte[] request) throws IOException {

        // Builds a hex dump for the log, for example bytes 0x01 and 0x03 give "01 03 ". An empty
        // request gives null.
        String result = IntStream.range(0, request.length)
                .mapToObj(idx -> String.format("%02x ", request[idx]))
                .reduce(String::concat)
                .orElse(null);
        Logger.getLogger(CanMaster.class.getName()).log(Level.INFO, result);

        // Returns right away; the controller's receive task carries the exchange on, and
        // receiveResponse collects the result.
        controller.sendMessageToDevice(request);
    }

    private byte[] receiveResponse() throws NegativeConfirmationException {

        byte[] controllerResponse = null;

        // The deadline adds the master's timeout to System.currentTimeMillis, so the timeout
        // counts milliseconds.
        long currentTimeout = System.currentTimeMillis() + this.timeout;
        while (controllerResponse == null && currentTimeout > System.currentTimeMillis()) {
            try {
                controllerResponse = controller.getResponse();
                // Polls every 10 ms. The sleep also runs once after a non-null result, before the
                // loop test ends it.
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                Logger.getLogger(CanMaster.class.getName()).log(Level.SEVERE, ex.getMessage());
                // Restore interrupted state...
                Thread.currentThread().interrupt();
                // Interruption keeps whatever was read so far, normally null, which
                // MODBUSClientActivity treats as a failed attempt.
                break;
            }
        }
        byte[] response = controllerResponse;

        if (response != null) {
            String result
                    = IntStream.range(0, response.length)
                            .mapToObj(idx -> String.format("%02x ", response[idx]))
                            .reduce(String::concat)
                            .orElse(null);
            Logger.getLogger(CanMaster.class.getName()).log(Level.INFO, result);
        }
        return response;
    }

    @Override
    public ModbusADU handshaking(ModbusPDU requestPDU) throws NegativeConfirmationException {
        ModbusADU requestADU = buildRequest(requestPDU);
        return MODBUSClientActivity(requestADU);
    }

}
