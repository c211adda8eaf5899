/*
 * Abstract handle on an opened device. Whole packets go out through write, and come back through
 * read either as a new array or into a slice of the caller's buffer. Overloads without a timeout
 * take getTimeout(), so a setTimeout call changes every later plain read and write.
 */
package by.peltelin.fiscal.hidapi.shared;

import java.io.IOException;

/**
 * An opened device that exchanges raw packets. Reads and writes without a timeout argument use
 * getTimeout().
 */
public abstract class HidDevice {

    public abstract int write(byte[] src) throws IOException, DeviceNotConnectedException;

    public abstract int write(byte[] src, int timeout) throws IOException, DeviceNotConnectedException;

    public abstract byte[] read() throws IOException, DeviceNotConnectedException;

    public abstract byte[] read(int timeout) throws IOException, DeviceNotConnectedException;

    public abstract int read(byte[] buff, int off, int len) throws IOException, DeviceNotConnectedException;

    public abstract int read(byte[] buff, int off, int len, int timeout) throws IOException, DeviceNotConnectedException;

    public abstract void close();

    public abstract HidDeviceInfo getHidDeviceInfo();

    public abstract int getTimeout();

    public abstract void setTimeout(int timeout);
}
