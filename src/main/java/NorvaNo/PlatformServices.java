/*
 * Declares the calls a component makes on its platform for stream and datagram sockets, packet
 * data, temporary files, file system roots and sized random-access files; it holds no code, so
 * behaviour comes from each implementation.
 */
package NorvaNo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * The sockets, temporary files and file access a component gets from the platform it runs on.
 */
interface PlatformServices {
    boolean supportsDatagramOptions(DatagramSocket ds);

    void setReceiveBufferSize(Socket s, int value) throws SocketException;

    void setSendBufferSize(Socket s, int value) throws SocketException;

    DatagramSocket createDatagramSocket(InetAddress bindAddr, int port, boolean isServerSocket) throws IOException;

    void connect(DatagramSocket s, InetAddress addr, int port);

    void setReceiveBufferSize(DatagramSocket s, int value) throws SocketException;

    void setSendBufferSize(DatagramSocket s, int value) throws SocketException;

    void setData(DatagramPacket packet, byte[] data, int offset, int length);

    /**
     * Both createTempFile overloads report failure as ZlibFormatException rather than IOException,
     * so callers must catch that type.
     */
    File createTempFile() throws ZlibFormatException;

    File createTempFile(String tmpfsLocation) throws ZlibFormatException;

    File[] listRoots();

    RandomAccessFile openRandomAccessFile(String fileName, long size) throws IOException;
}
