/*
 * Implements the platform services directly over the standard java.net and java.io classes. Socket
 * buffer sizes are passed through only when above 2048, datagram options are reported as
 * unsupported, and temporary files get an ipw prefix and can be placed in a chosen directory.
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

class NetworkFactory implements PlatformServices
{


	@Override
	public boolean supportsDatagramOptions(DatagramSocket ds)
	{
		return false;
	}


	@Override
	public void setReceiveBufferSize(Socket s , int value) throws SocketException
	{
		// A size of 2048 or less is ignored and the socket keeps its current buffer size; every
		// buffer setter below uses the same threshold.
		if (value > 2048)
		s.setReceiveBufferSize(value);
	}


	@Override
	public void setSendBufferSize(Socket s , int value) throws SocketException
	{
		if (value > 2048)
		s.setSendBufferSize(value);
	}


	@Override
	public DatagramSocket createDatagramSocket(InetAddress bindAddr, int port,
			boolean isServerSocket) throws IOException
	{
		// isServerSocket is ignored; the socket is bound to the given port and address in every
		// case.
		return new DatagramSocket(port,bindAddr);
	}


	@Override
	public void connect(DatagramSocket s, InetAddress addr, int port)
			throws IllegalArgumentException, SecurityException
	{
		s.connect(addr, port);
	}


	@Override
	public void setReceiveBufferSize(DatagramSocket s, int value) throws SocketException
	{
		if (value > 2048)
			s.setReceiveBufferSize(value);
	}


	@Override
	public void setSendBufferSize(DatagramSocket s, int value) throws SocketException
	{
		if (value > 2048)
			s.setSendBufferSize(value);
	}

	@Override
	public void setData(DatagramPacket packet, byte data[], int offset, int length)
	{
		packet.setData(data,offset,length);
	}


	@Override
	public File createTempFile() throws ZlibFormatException
	{
		return createTempFile((String)null);
	}


	@Override
	public File createTempFile(String tmpfsLocation) throws ZlibFormatException
	{
		try 
		{
			File location = null;
			// A location that is null, empty or does not exist falls back to null, which makes
			// File.createTempFile use the default temporary directory.
			if (tmpfsLocation != null && tmpfsLocation.length() > 0)
			{
				location = new File(tmpfsLocation);
				if (location.exists() == false)
					location = null;
			}
			
			return File.createTempFile("ipw", null, location);
		}
		catch (IOException ioe) 
		{
			String message = "Error creating temporary file: " + ZlibFormatException.describe(ioe);
			throw new ZlibFormatException(285, message);
		}
	}


	@Override
	public File[] listRoots()
	{
		return File.listRoots();
	}

	
	/**
	* Opens the file in mode rw and sets its length to the given size.
	*/
	@Override
	public RandomAccessFile openRandomAccessFile(String fileName, long size)
	throws IOException
	{
		RandomAccessFile raf = new RandomAccessFile(fileName,"rw");
		// After setLength the file is exactly size bytes long, whether truncated or extended, and
		// the file pointer sits at its end.
		raf.seek(size);
		raf.setLength(size);
		return raf;
	}


}
