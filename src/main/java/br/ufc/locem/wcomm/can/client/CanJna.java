/*
 * Declares the native CAN calls used through JNA. These cover driver setup, channel configuration,
 * start/stop, transmitting and reading frames (the identifier comes back through an
 * IntByReference), flushing the queue and cleanup.
 */
package br.ufc.locem.wcomm.can.client;

import com.sun.jna.ptr.IntByReference;

public interface CanJna {

    public boolean transmit(int canId, byte[] data, int size);

    public boolean configureChannel(int channel, int baudrate);

    public int readMessageBuffer(byte[] buffer, IntByReference canId);

    public boolean startStop(boolean startStop);

    public boolean isOpenPort();

    public boolean initDriver(String driver);

    public boolean cleanUp();

    public boolean flushQueue();

    public String[] getDrivers();

}
