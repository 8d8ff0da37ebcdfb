package NorvaNo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Platform services that need the reuse-address option or file system roots.
 */
public interface PlatformCallbacks {
    /**
     * Whether the reuse-address option is available on this socket on the current platform.
     */
    boolean canReuseAddress(DatagramSocket socket);

    DatagramSocket bindSocket(InetAddress localAddr, int localPort, boolean reuseAddr) throws IOException;

    File[] listRoots();

    RandomAccessFile openRandomAccessFile(String filename, long size) throws IOException;
}
