/*
 * Supplies UDP socket binding, file-system roots and sized random-access files by delegating to
 * the standard java.net and java.io classes.
 */
package NorvaNo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Class <b>PlatformAdapter</b> implements <code>PlatformCallbacks</code>.
 */
public class PlatformAdapter extends NetworkFactory implements PlatformCallbacks {
    @Override
    public boolean canReuseAddress(DatagramSocket socket) {
        // Any error while reading the option is reported as false instead of thrown.
        try {
            return socket.getReuseAddress();
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public DatagramSocket bindSocket(InetAddress localAddr, int localPort, boolean reuseAddr)
            throws IOException {
        try {
            // The socket starts unbound so the reuse option is set before bind; on any failure a
            // plainly bound socket without that setting is returned.
            DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(reuseAddr);
            s.bind(new InetSocketAddress(localAddr, localPort));
            return s;
        } catch (Throwable t) {
            return new DatagramSocket(localPort, localAddr);
        }
    }

    @Override
    public File[] listRoots() {
        return File.listRoots();
    }

    @Override
    public RandomAccessFile openRandomAccessFile(String filename, long size)
            throws IOException {
        // Opens or creates the file read-write, grows or truncates it to size, and leaves the file
        // pointer at that end.
        RandomAccessFile f = new RandomAccessFile(filename, "rw");
        f.seek(size);
        f.setLength(size);
        return f;
    }
}
