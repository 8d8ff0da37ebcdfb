/*
 * Buffers written bytes either in a temp file, when a temp path is given, or in an in-memory
 * ByteBuffer, and reads them back from the start. Each write adds to a running size and to a
 * hasher. Reads keep their own readPos. In file mode the first read seeks to offset zero, so
 * reading follows writing. The two stream wrappers are created once and reused.
 */
package NorvaNo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * 【此类主要用于IO读写的缓存，理论有临时文件以及内存两种，主要取决于客户端的设置
 */
class TempStreamBuffer implements StreamSource, SeekableOutput {
	private Hasher hasher = new Hasher();
	/**
	 * Total bytes written; reset does not clear it.
	 */
	private long size = 0;
	/**
	 * Next offset to read. A value of zero or less makes the next file-mode read rewind to the
	 * start first.
	 */
	private long readPos = 0;
    ///使用内存块缓冲，如果文件不大，则考虑使用内存块，不过可能会有溢出风险
	private ByteBuffer memory = null;
    ///临时文件的随机访问句柄
	private RandomAccessFile randomFile = null;
	private File tempFile = null;
	/**
	 * position() reports this only when it is above zero; otherwise it falls back to size.
	 */
	private long position;
	private File tempDir = null;
    ///是否使用临时文件缓冲，利于释放内存
	private boolean useTempFile = false;
	private BufferInputStream inputStream = null;
	private BufferOutputStream outputStream = null;

    /**
     * 【依据路径，初始化IO缓冲结构：传入路径时使用临时文件，否则使用内存】
     * @param tempPath
     */
	public TempStreamBuffer(String tempPath) {		
		// A null or empty path selects memory mode, and only then is memory allocated.
		if (tempPath != null && tempPath.length() > 0) {
            ///目录需存在，否则创建临时文件时会失败
			tempDir = new File(tempPath);
			useTempFile = true;			
		} else {
			memory = new ByteBuffer();
			useTempFile = false;
		}		
	}

    /**
     * 【获取临时文件访问实例，首次访问时创建临时文件】
     * @return
     */
	public RandomAccessFile getRandomAccessFile() {
		// Creates the temp file on first access, and again after reset has closed the previous
		// one.
		if (useTempFile && randomFile == null) {
			randomFile = openTempFile(tempDir);
		}		
				
		return randomFile;
	}

    /**
     * 【在指定目录下创建临时文件，并以读写模式打开】
     * @param rootdir
     * @return
     */
	private RandomAccessFile openTempFile(File rootdir) {				
		RandomAccessFile raf = null;
		try {
			// An IOException, for example from a missing directory, is rethrown as
			// ZlibFormatException.
			tempFile = File.createTempFile("sevenzTemp", "tmpfile", rootdir);
			raf = new RandomAccessFile(tempFile, "rw");
		} catch (IOException e) {
			throw new ZlibFormatException(e);
		}
		
		return raf;
	}

    /**
     * 【依据数据块的形式进行读取，不过其可通过配置去设定读取文件操作还是内存操作】
     * @param buffer
     * @param offset
     * @param length
     * @return
     */
	@Override
	public int read(byte[] buffer, int offset, int length)
	{
		long rd = -1;
		
		try
		{
            ///表示文件
			if (this.useTempFile)
			{
				// Writes leave the file pointer at the end, so the first read rewinds; later reads
				// continue where the last one stopped.
				if (readPos <= 0) getRandomAccessFile().seek(0);
				rd = getRandomAccessFile().read(buffer, offset, length);
			}
			else
			{
                ///计算待访问的内存块数据
				long remain = memory.length() - readPos;
				// Example: with 10 bytes stored, readPos 8 and length 5, remain is 2, so 2 bytes
				// are copied and readPos becomes 10. The next call finds remain 0 and returns -1.
				if (remain > 0)
				{
					rd = Math.min(remain, length);
					if (rd > 0)
					{
						byte[] b = memory.copyRange((int)(readPos), (int)(readPos + rd));
						for (int i = 0; i < rd; i++)
						{
							buffer[offset + i] = b[i];
						}
					}					
				}
			}
		}
		catch (IOException e)
		{
			throw new ZlibFormatException(e);
		}
		
		// readPos moves only on a positive count, so -1 at the end leaves it unchanged.
		if (rd > 0)	readPos += rd;
		return (int) rd;		
	}

    /**
     * 【写入缓存：使用临时文件时写入文件，否则写入内存块】
     * @param buffer
     * @param offset
     * @param length
     */
	@Override
	public void write(byte[] buffer, int offset, int length) {				
		if (this.useTempFile) {
			try {
				getRandomAccessFile().write(buffer, offset, length);
			} catch (IOException e) {
				throw new ZlibFormatException(e);
			}
		} else {
			try {
				// Any failure while growing memory is reported as error 153, asking for a temp
				// path.
				memory.appendRange(buffer, offset, offset + length);
			} catch (Exception e) {
				throw new ZlibFormatException(153, "Out of memory, please set TempPath config.");
			}
		}
		
		// Counted only after the store succeeds.
		size += length;		
		hasher.update(buffer, offset, length);
	}

    /**
     * 【读取一个字节，其可实现对文件读取一个字节，如果是内存则借助于缓冲】
     * @return
     */
	int readByte()
	{
		int b = -1;
		if (this.useTempFile) {
			try
			{
				if (readPos <= 0) getRandomAccessFile().seek(0);
				b = getRandomAccessFile().read();		
			}
			catch (IOException e)
			{
				throw new ZlibFormatException(e);
			}
		} else {
			if (readPos >= 0 && readPos < memory.length()) {
				int rc = memory.byteAt((int)readPos);
				// Masking gives 0 to 255, so a stored byte cannot look like the -1 end marker.
				b = (int)(rc & 0xff);
			}
		}
		
		if (b > -1) readPos++;
		return b;
	}

    /**
     * 【写入一个字节，如果是内存则写入内存块，如果是缓冲文件则写入文件】
     * @param b
     */
	void writeByte(int b) {
		if (this.useTempFile) {
			try {
				getRandomAccessFile().write(b);
			} catch (IOException e) {
				throw new ZlibFormatException(e);
			}
		} else {
			memory.appendByte((byte)b);
		}
		
		size++;
		hasher.updateByte(b);
	}

    /**
     * 【返回已写入的数据大小】
     * @return
     */
	@Override
	public long size() {
		return this.size;
	}

    /**
     * 【关闭并删除临时文件，清空内存块，并将读取位置归零】
     */
	public void reset() {
		// Closes and deletes the temp file; the next file access makes a new one. Size, hash and
		// position keep their values.
		if (this.randomFile != null) {
			try {
				this.randomFile.close();
				this.randomFile = null;

				this.tempFile.delete();
				this.tempFile = null;
			} catch(IOException e) {
				throw new ZlibFormatException(e);
			}
		}

		if (this.memory != null) {
			this.memory.clear();
		}
		
		this.readPos = 0;
	}

	@Override
	public long position() {
		return this.position > 0 ? this.position : this.size;
	}

	@Override
	public void setPosition(long position) {
		this.position = position;
	}

	/**
	 * 【获取内存块中的数据，使用临时文件时不支持】
	 * @return
	 */
	public byte[] getBuffer() {
		if (this.useTempFile) {
			throw new ZlibFormatException("Not to support get buffer when it uses temp file.");
		}
		
		return this.memory.toByteArray();
	}

	@Override
	public InputStream openStream() {
		// Created on the first request and the same instance returned afterwards.
		if (this.inputStream == null)
		{
			this.inputStream = new BufferInputStream(this);
		}
		
		return this.inputStream;
	}
	
	@Override
	public OutputStream getStream() {
		if (this.outputStream == null) {
			this.outputStream = new BufferOutputStream(this);
		}
		
		return this.outputStream;
	}
}
