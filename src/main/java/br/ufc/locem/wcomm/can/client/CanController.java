/*
 * Moves one message each way over a CAN device using connection-management packets.
 * sendMessageToDevice queues an RTS plus the data packets and sends only the RTS. A receive task
 * on a single-thread executor reads frames. It sends the requested data packets on each CTS. On an
 * incoming RTS it answers with a CTS, collects the data packets by sequence number and confirms
 * with an end-of-message packet. The state, packet lists and counters are shared by the caller
 * thread and that task. openDevice must run first so the task is running, and getResponse is
 * polled for the result.
 */
package br.ufc.locem.wcomm.can.client;

import br.ufc.locem.wcomm.can.CanDevice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the RTS/CTS transfer of one message over CAN: sends a request in packets and reassembles
 * the reply on a background receive task. The fields that the caller thread and that task share
 * are only used while holding {@link #lock}.
 */
public class CanController {

    public static final int PRIORITY = 0x06;
    private final String name;
    private final CanDevice canDevice;
    private final String hardwareName;
    /**
     * Not final because updateCanProtocol replaces it. The receive task reads this field for every
     * frame, so it uses whichever protocol object is current.
     */
    private CanProtocol canProtocol;
    /**
     * Runs taskRecvData and nothing else; openDevice replaces it when closeDevice has shut it
     * down.
     */
    private ExecutorService executor;
    /**
     * Outgoing packets. Index 0 holds the control packet (RTS, CTS or end-of-message), so data
     * packet number k sits at index k when an RTS is followed by data.
     */
    private final List<ByteBuffer> msgListTransmit;
    /**
     * Payload bytes of incoming data packets: bytes 1 to 7 of each 8-byte frame, since byte 0 is
     * the sequence number. The filler in the last packet is removed by getResponse.
     */
    private final List<Byte> msgListReceive;
    private final Object lock = new Object();
    /**
     * Starts at 1250 and is only changed to CanProtocol.TIMEOUT4 in the CTS handling; getTimeout
     * is its only reader here.
     */
    private int timeout;
    /**
     * Number of packets already taken from msgListTransmit, which is also the index of the next
     * one sendData sends for PGN_DATA.
     */
    private int pckSent;
    /**
     * Packet count announced in byte 3 of an incoming RTS; the data packet with this sequence
     * number ends the reply.
     */
    private int pckToReceive;
    /**
     * Set when the last announced packet arrives and cleared only when the next RTS is accepted.
     */
    private boolean receivedAllPackages;
    /**
     * Total byte count announced by the incoming RTS, used to cut the padding off the last packet.
     */
    private int validBytesOnMessage;
    private int state;
    /**
     * Set by every abort sent or received, and cleared only by sendMessageToDevice; while set,
     * getResponse returns a single zero byte.
     */
    private boolean abortData;
    /**
     * Last accepted sequence number, reset to 0 between transfers so the first expected data
     * packet is 1.
     */
    private int previousSequence = 0x00;
    private int baudrate;
    private int channelMask;

    /**
     * Named states whose numeric codes are what the state field holds.
     */
    public enum StateController {
        IDLE(0x00),
        RECEIVING(0x01),
        TRANSMITTING_DATA(0x02),
        WAITING_CTS(0x03);

        public final int state;

        StateController(int state) {
            this.state = state;
        }

    }

    /**
     * Source, destination and priority go into the CanProtocol that builds identifiers and checks
     * senders. The CanDevice is keyed by name, so controllers given the same name drive one
     * channel. The receive task is not started until openDevice.
     */
    public CanController(String name, String hardwareName, int source, int destination, int priority, int deviceChannelMask, int deviceBaudRate) {

        this.name = name;
        this.hardwareName = hardwareName;
        this.state = StateController.IDLE.state;
        this.timeout = 1250;
        this.pckSent = 0x00;
        this.abortData = false;
        this.executor = Executors.newSingleThreadExecutor();
        msgListTransmit = new ArrayList<>();
        this.msgListReceive = new ArrayList<>();
        this.channelMask = deviceChannelMask;
        this.baudrate = deviceBaudRate;
        this.canDevice = new CanDevice(name);
        this.canProtocol = new CanProtocol(source, destination, priority);
    }

    public String getName() {
        return this.name;
    }

    public String getHardware() {
        return hardwareName;
    }

    public CanProtocol getCanProtocol() {
        return this.canProtocol;
    }

    public void updateCanProtocol(int source, int destination, int priority) {
        this.canProtocol = new CanProtocol(source, destination, priority);
    }

    public int getBaudrate() {
        return baudrate;
    }

    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    public int getChannelMask() {
        return channelMask;
    }

    public void setChannelMask(int channelMask) {
        this.channelMask = channelMask;
    }

    public void openDevice() {
        // The device must be open before the task is submitted, because the receive loop ends as
        // soon as isOpen reports false.
        canDevice.open(hardwareName, channelMask, baudrate);
        // The receive loop runs on the single executor thread until the device reports closed; a
        // closed device gets a new executor, since closeDevice shuts the old one down.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.submit(taskRecvData);
    }

    public int getTimeout() {
        return timeout;
    }

    public final boolean isOpenDevice() {
        return canDevice.isOpen();
    }

    /**
     * The device is closed first so the receive loop sees isOpen false and returns. The wait is
     * capped at 300 ms, and the method returns after that even if the task is still running.
     */
    public final void closeDevice() {
        canDevice.close();
        executor.shutdown();
        try {
            executor.awaitTermination(300, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Logger.getLogger(CanController.class.getName()).log(Level.SEVERE, ex.getMessage());
            // Restore interrupted state...
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Clears both lists and the abort flag, queues the RTS at index 0 and the data packets after
     * it, and sends only the RTS. It returns without waiting; the data leaves only when the
     * receive task handles a CTS, and the reply is read through getResponse.
     */
    public void sendMessageToDevice(byte[] msgData) {

        synchronized (lock) {
            msgListTransmit.clear();
            msgListReceive.clear();
            abortData = false;
            msgListTransmit.add(canProtocol.buildRTS(msgData, CanProtocol.PGN_MODBUS));
            msgListTransmit.addAll(canProtocol.buildData(msgData, CanProtocol.PGN_MODBUS));
            canDevice.flushQueue();
            sendData(msgListTransmit, CanProtocol.PGN_CONTROL, 1);
            // Set before the lock is released, so the receive task handles the CTS only in this
            // state.
            setState(StateController.WAITING_CTS.state);
        }

    }

    /**
     * For PGN_DATA, sends pckToSend packets starting at index pckSent. For any other PGN, sends
     * only element 0. pckSent advances by pckToSend in both cases. Write errors are logged and not
     * rethrown.
     */
    private void sendData(List<ByteBuffer> packageList, int pgn, int pckToSend) {

        try {
            int id = canProtocol.buildCanId(pgn);
            if (pgn == CanProtocol.PGN_DATA) {

                // Example: pckSent 1 and pckToSend 2 send indices 1 and 2, leaving pckSent at 3.
                for (int i = pckSent; i < pckToSend + pckSent; i++) {
                    canDevice.writeBytes(id, packageList.get(i).array());

                }

            } else {
                canDevice
                        .writeBytes(id, packageList.get(0).array());

            }

        } catch (IOException ex) {
            Logger.getLogger(CanController.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Advances even when a write failed, so a failed packet is not resent by a later call.
        pckSent += pckToSend;
    }

    /**
     * Reads one frame per pass until the device closes, drops frames from other sources, and
     * handles the rest under the lock. Control frames are dispatched on their first byte. Data
     * frames are accepted only while RECEIVING and only in sequence.
     */
    Runnable taskRecvData = new Runnable() {
        @Override
        public void run() {
            // Each start of the task expects a fresh sequence beginning at 1.
            previousSequence = 0x00;
            while (canDevice.isOpen()) {

                byte[] buffer = canDevice.readBuffer();

                // A read that leaves the new array unwritten shows a zero first byte and is
                // skipped. The same check skips any data frame numbered 0, so sequences start at
                // 1.
                if (buffer.length == 0 || buffer[0] == 0) {
                    continue;
                }

                //verify if have data is correct
                if (!canProtocol.assertSource(canDevice.getLastRxCanId())) {
                    // Checked before taking the lock, so frames from other senders never touch
                    // shared state.
                    continue;
                }

                // The whole frame is handled under the lock, so sendMessageToDevice and
                // getResponse never see a half-updated transfer.
                synchronized (lock) {
                    // Signed byte: 0xFF arrives as -1, the value of TPCM_ABORT.
                    int status = buffer[0];
                    int pgnMessage = canProtocol.extractPGN(canDevice.getLastRxCanId());
                    //connection management messages
                    if (pgnMessage == CanProtocol.PGN_CONTROL) {

                        switch (status) {
                            case CanProtocol.TPCM_ABORT:

                                // An abort while idle is answered with an abort. Otherwise the
                                // transfer is dropped: counters and lists are reset, the state
                                // returns to IDLE and abortData makes getResponse return the zero
                                // byte.
                                if (assertState(StateController.IDLE.state)) {
                                    sendAbort((byte) CanProtocol.AbortReason.UNEXPECTED_DATA_TRANSFER.code());

                                } else {
                                    previousSequence = 0x00;
                                    pckSent = 0x00;
                                    msgListReceive.clear();
                                    msgListTransmit.clear();
                                    setState(StateController.IDLE.state);
                                    abortData = true;
                                    canDevice.flushQueue();
                                }
                                break;
                            // An RTS starts the reply and is only accepted in IDLE. It is reached
                            // after our own data has been confirmed by an end-of-message.
                            case CanProtocol.TPCM_RTS:
                                //receiving:
                                if (assertState(StateController.IDLE.state)) {

                                    pckSent = 0x00;
                                    msgListTransmit.clear();
                                    msgListReceive.clear();
                                    // Byte 3 holds the packet count, used as a signed byte.
                                    pckToReceive = buffer[3];
                                    receivedAllPackages = false;
                                    //how many valid bytes on last packet
                                    //Reason: file size can not be divided
                                    // by data length of all packets
                                    validBytesOnMessage = (buffer[2] & 0xff) << 8 | buffer[1] & 0xff;

                                    // This is the only CTS the receiving side sends, so all
                                    // announced packets are expected after it.
                                    msgListTransmit.add(canProtocol.buildCTS(buffer[3], (byte) 1, CanProtocol.PGN_MODBUS));
                                    canDevice.flushQueue();
                                    sendData(msgListTransmit, CanProtocol.PGN_CONTROL, 1);
                                    setState(StateController.RECEIVING.state);
                                } else {
                                    sendAbort((byte) CanProtocol.AbortReason.UNEXPECTED_DATA_TRANSFER.code());
                                }
                                break;
                            // A CTS is only accepted in WAITING_CTS. Byte 1 is how many packets to
                            // send and byte 2 is the number of the first one, which is also its
                            // index in msgListTransmit.
                            case CanProtocol.TPCM_CTS:

                                if (assertState(StateController.TRANSMITTING_DATA.state)) {
                                    sendAbort((byte) CanProtocol.AbortReason.DATA_TRANSFER_IN_PROGRESS.code());

                                } else if (!assertState(StateController.WAITING_CTS.state)) {
                                    sendAbort((byte) CanProtocol.AbortReason.UNEXPECTED_DATA_TRANSFER.code());

                                } else {

                                    // A CTS asking for zero packets sends nothing, and the state
                                    // stays WAITING_CTS.
                                    if (buffer[1] != 0) {
                                        //transmit:
                                        pckSent = buffer[2];
                                        setState(StateController.TRANSMITTING_DATA.state);
                                        canDevice.flushQueue();
                                        // Example: a CTS with byte 1 = 3 and byte 2 = 1 sends
                                        // indices 1 to 3, the first three data packets after the
                                        // RTS.
                                        sendData(msgListTransmit, CanProtocol.PGN_DATA, buffer[1]);
                                        // Back to WAITING_CTS so the next CTS or the
                                        // end-of-message can be handled.
                                        setState(StateController.WAITING_CTS.state);
                                    } else {
                                        //in case of abort reset to normal timeout when receiving msg

                                        if (state == StateController.RECEIVING.state) {
                                            timeout = CanProtocol.TIMEOUT4;

                                        }
                                    }
                                }
                                break;
                            // The peer confirms it got all our data. Resetting to IDLE is what
                            // lets the reply's RTS be accepted.
                            case CanProtocol.TPCM_END_OF_MSG:
                                if (assertState(StateController.WAITING_CTS.state)) {
                                    previousSequence = 0x00;
                                    pckSent = 0x00;
                                    msgListReceive.clear();
                                    msgListTransmit.clear();
                                    setState(StateController.IDLE.state);
                                } else {
                                    sendAbort((byte) CanProtocol.AbortReason.UNEXPECTED_DATA_TRANSFER.code());
                                }

                                break;
                        }

                    } else if (pgnMessage == CanProtocol.PGN_DATA) {

                        //reciving data: 
                        if (assertState(StateController.RECEIVING.state)) {

                            // check NON-CONSECUTIVE SEQUENCE NUMBER NUMBERING
                            if (buffer[0] == previousSequence) {
                                //repeat packet
                                sendAbort((byte) CanProtocol.AbortReason.DUPLICATE_SEQUENCE_NUMBER.code());
                                // The duplicate is dropped and the state stays RECEIVING, but
                                // abortData is now set, so getResponse returns the zero byte.
                                // Example: with previousSequence 3, a frame numbered 3 ends here.
                                continue;
                            } else if (buffer[0] != (byte) (previousSequence + 1)) {
                                //out of order or lost packet
                                sendAbort((byte) CanProtocol.AbortReason.BAD_SEQUENCE_NUMBER.code());
                                // Example: with previousSequence 3, a frame numbered 5 ends here
                                // as lost or out of order.
                                continue;

                            }
                            // A frame numbered beyond the announced count is neither stored nor
                            // acknowledged.
                            if (buffer[0] <= pckToReceive) {

                                for (int i = 1; i < buffer.length; i++) {
                                    msgListReceive.add(buffer[i]);
                                }
                                previousSequence = buffer[0];
                                // On the last packet, sends the end-of-message with the byte and
                                // packet counts. The state stays RECEIVING until the next
                                // sendMessageToDevice sets WAITING_CTS.
                                if (buffer[0] == pckToReceive) {
                                    receivedAllPackages = true;
                                    pckSent = 0x00;
                                    msgListTransmit.clear();
                                    msgListTransmit.add(canProtocol.endOfMsgAsk(validBytesOnMessage, pckToReceive, CanProtocol.PGN_MODBUS));
                                    canDevice.flushQueue();
                                    sendData(msgListTransmit, CanProtocol.PGN_CONTROL, 1);
                                    previousSequence = 0x00;
                                }
                            }
                        } else {
                            // Data arriving while not RECEIVING is answered with an abort and not
                            // stored.
                            sendAbort((byte) CanProtocol.AbortReason.UNEXPECTED_DATA_TRANSFER.code());
                        }
                    }
                }
            }

        }
    };

    /**
     * Returns the reply with padding removed once all packets are in, a single zero byte if
     * abortData is set, or null while neither holds. The emptiness check matters because
     * receivedAllPackages stays true from an earlier reply until the next RTS, while
     * sendMessageToDevice clears the list.
     */
    public byte[] getResponse() {

        synchronized (lock) {
            byte[] buffer = null;
            if (!msgListReceive.isEmpty() && receivedAllPackages) {
                buffer = canProtocol.removeDummyBytes(validBytesOnMessage, msgListReceive);
            }

            // Checked last, so an abort replaces any reply bytes already collected.
            if (abortData) {
                buffer = new byte[1];
                buffer[0] = 0x00;
            }

            return buffer;
        }
    }

    /**
     * Sets abortData and resets the sequence, but leaves the state and lists as they are. A write
     * failure is logged and not rethrown.
     */
    private void sendAbort(byte reason) {
        previousSequence = 0x00;
        abortData = true;
        try {
            // Sent with the connection management id, like the RTS and CTS.
            canDevice.writeBytes(canProtocol.buildCanId(CanProtocol.PGN_CONTROL), canProtocol.buildAbort(reason, CanProtocol.PGN_CONTROL).array());

            // Caught a few lines below only to log the reason code; nothing leaves this method.
            throw new UnknownError("Wrong message: " + reason);
        } catch (UnknownError e) {
            Logger.getLogger(CanController.class.getName()).log(Level.SEVERE, e.getMessage());
        } catch (IOException ex) {
            Logger.getLogger(CanController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    private void setState(int state) {
        this.state = state;

    }

    private boolean assertState(int state) {
        return this.state == state;

    }

}
