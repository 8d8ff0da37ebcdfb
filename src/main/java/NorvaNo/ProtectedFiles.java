package NorvaNo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 Contains static methods for reading and writing strings to and from the local
 filesystem.
 */
public class ProtectedFiles
{
  /** Prefix of all protected files. */
  public static final byte[] HEADER = new byte[] 
  {
    '\000', 'R', 'S', 'B', 'E', 'N', 'C', '\000',
  };

  private static final Object LOCK = new Object();

  /**
   Returns true if the specified file is protected. The check is performed by
   searching for the file header.

   @param filename file to check
   */
  public static boolean isProtected(String filename)
    throws RSBException
  {
    // A file shorter than the header returns false, but a file that cannot be opened throws.
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(filename);
      byte[] rhs = new byte[HEADER.length];

      // fill entire buffer
      int read = 0;
      // read() may return fewer bytes than asked for, so the loop keeps reading until the whole
      // header is filled.
      while (read < HEADER.length) {
        int got;
        try { got = fis.read(rhs, read, HEADER.length - read); }
        catch (Exception e) { throw ExceptionHelper.asRsbExceptionWithCategory(e, ErrorCategory.RSB); }
        // End of file before the full header is read means the file is not protected.
        if (got <= 0) return false;
        read += got;
      }

      // compare buffers
      for (int i = 0; i < rhs.length; i++) {
        if (HEADER[i] != rhs[i]) return false;
      }
      return true;
    }
    catch (Exception e) {
      throw ExceptionHelper.asRsbExceptionWithCategory(e, ErrorCategory.RSB);
    }
    finally {
      if (fis    != null) {
        try { fis.close();  }
        catch (Exception e) { }
      }
    }
  }

  /**
   Wraps the stream for the given level: 0 and 1 skip the header and decrypt,
   2 (public) reads the data as is.
   */
  private static InputStream wrapInput(
    InputStream is, ProtectionConfig config, int level
    ) throws RSBException
  {
    // Levels other than 2 skip the header that wrapOutput wrote, so the decryptor starts at the
    // encrypted data. Even an invalid level reaches this skip before the switch throws.
    if (level != 2) {
      try { is.skip(HEADER.length); }
      catch (Exception e) { throw ExceptionHelper.asRsbExceptionWithCategory(e, ErrorCategory.RSB); }
    }
    // Level 0 uses the primary key, level 1 the secondary key, and 2 applies no decryption. Any
    // other level throws.
    switch (level) {
    case 0:
      return new EncryptingInputStream(is, config.primaryKey);
    case 1:
      return new EncryptingInputStream(is, config.secondaryKey);
    case 2:
      return new BufferedInputStream(is);
    default:
      throw ExceptionHelper.create(ErrorCategory.RSB, "Invalid file protection level");
    }
  }

  /**
   Wraps the stream for the given level: 0 and 1 write the header and encrypt,
   2 (public) writes the data as is.
   */
  private static OutputStream wrapOutput(
    OutputStream os, ProtectionConfig config, int level
    ) throws RSBException
  {
    // The header is written in plain text ahead of the encrypting stream so that isProtected can
    // detect it. For an invalid level the header is already written when the switch throws.
    if (level != 2) {
      try { os.write(HEADER, 0, HEADER.length); }
      catch (Exception e) { throw ExceptionHelper.asRsbExceptionWithCategory(e, ErrorCategory.RSB); }
    }
    switch (level) {
    case 0:
      return new EncryptingOutputStream2(os, config.primaryKey);
    case 1:
      return new EncryptingOutputStream2(os, config.secondaryKey);
    case 2:
      return new BufferedOutputStream(os);
    default:
      throw ExceptionHelper.create(ErrorCategory.RSB, "Invalid file protection level");
    }
  }

  /**
   Opens stream for writing. The data is encrypted if config allows and
   protection level is not public (2).
   <p>
   Protected files are prefixed with a header and cannot be opened in append
   mode.

   @param context  RSBContext to use while accessing files
   @param filename  file to write to
   @param protectionLevel  level of protection: 0, 1 or 2 (public)
   @param append   if true then opens the file in append mode

   @return  OutputStream that protects the file
   */
  public static OutputStream openOutput(
    RSBContext context, String filename, int protectionLevel, boolean append
    ) throws RSBException
  {
    try {
      // protected files cannot be appended to
      if (append && protectionLevel != 2) {
        // This check runs before the config is read, so append at level 0 or 1 fails even when
        // protection is disabled.
        throw ExceptionHelper.create(ErrorCategory.RSB,
          "Cannot append to protected files"
          );
      }

      // check if public, and update protection level accordingly
      ProtectionConfig config = ConfigParser.getProtectionConfig(context);
      // When protection is disabled every write is public: no header and no encryption.
      if (!config.protectionEnabled) protectionLevel = 2;
      // Append uses mode "fw+", otherwise "fw". The last argument truncates exactly when not
      // appending.
      return wrapOutput(
        StringUtil.getFileService(context).openWrite(
          filename, append ? "fw+" : "fw", !append
          ),
        config, protectionLevel
        );
    }
    catch (Exception e) { throw ExceptionHelper.asRsbExceptionWithCategory(e, ErrorCategory.RSB); }
  }

  /**
   Opens stream for writing. The data is encrypted if config allows and
   protection level is not public (2).
   <p>
   If 'append' is specified then the data is appended, otherwise the file is
   overwritten.

   @param config  configuration to use for protection settings
   @param filename  file to write to
   @param protectionLevel  level of protection: 0, 1 or 2 (public)
   @param append   if true then opens the file in append mode
   */
  public static OutputStream openOutput(
    ProtectionConfig config, String filename, int protectionLevel, boolean append
    ) throws RSBException
  {
    try {
      // protected files cannot be appended to
      if (append && protectionLevel != 2) {
        throw ExceptionHelper.create(ErrorCategory.RSB,
          "Cannot append to protected files"
          );
      }

      // update protection level according to config
      if (!config.protectionEnabled) protectionLevel = 2;
      // This overload writes through the normalized local path, while the context overload goes
      // through the context's file service.
      filename = StringUtil.normalizePath(filename);
      return wrapOutput(
        new FileOutputStream(filename, append), config, protectionLevel
        );
    }
    catch (Exception e) { throw ExceptionHelper.asRsbExceptionWithCategory(e, ErrorCategory.RSB); }
  }

  /**
   Opens stream for reading. The data is decrypted if config allows and
   the file is protected.
   <p>
   Files without the header are read as public; a protected file cannot be
   read at the public level.

   @param config  configuration to use for protection settings
   @param filename  file to read
   @param userLevel  user-set level of protection
   */
  public static InputStream openInput(
    ProtectionConfig config, String filename, int userLevel
    ) throws RSBException
  {
    try {
      // update level according to config
      if (!config.protectionEnabled) {
        // With protection disabled, any file that carries the header is refused below.
        userLevel = 2;
      }

      // check protection level
      if (isProtected(filename)) {
        // A protected file needs level 0 or 1. A file without the header is read at level 2
        // whatever the caller asked for.
        if (userLevel == 2) {
          throw ExceptionHelper.create(ErrorCategory.RSB,
            "Cannot read protected file in public mode"
            );
        }
      }
      else userLevel = 2;

      // open stream and wrap in decryptor if necessary
      filename = StringUtil.normalizePath(filename);
      // isProtected has already opened and closed this file once, so the file is opened twice per
      // read.
      FileInputStream fis = null;
      try { fis = new FileInputStream(filename); }
      catch (Exception e) {
        throw ExceptionHelper.create(ErrorCategory.RSB,
          "Unable to open file for read: "+StringUtil.getErrorMessage(e)
          );
      }
      // At level 2 nothing is skipped, so the header, if present, would stay in the data.
      return wrapInput(fis, config, userLevel);
    }
    catch (Exception e) { throw ExceptionHelper.asRsbExceptionWithCategory(e, ErrorCategory.RSB); }
  }

  /**
   Reads the file through openInput() and returns its contents as a string.

   @param config  configuration to use for protection settings
   @param filename  file to read
   @param userLevel  user-set level of protection
   @param encoding  encoding to use for conversion
   */
  public static String readString(
    ProtectionConfig config, String filename, int userLevel, String encoding
    ) throws RSBException
  {
    return readString(
      ProtectedFiles.openInput(config, filename, userLevel), encoding
      );
  }

  /**
   Reads the contents of the given InputStream and converts it to a string. The
   specified encoding is used to convert the data. If it is null the platform
   default is used.

   @param is  InputStream to read from
   @param encoding  encoding to use for conversion

   @return  String that is representation of encoded binary
   */
  public static String readString(
    InputStream is, String encoding
    ) throws RSBException
  {
    // A null encoding means the platform default charset.
    StringBuilder sb = new StringBuilder();

    InputStreamReader isr = null;
    char[] buffer = new char[8192];
    try {
      if (encoding == null)
        isr = new InputStreamReader(is);
      else
        isr = new InputStreamReader(is, encoding);
      int read;
      while ((read = isr.read(buffer, 0, buffer.length)) != -1) {
        sb.append(buffer, 0, read);
      }
    }
    catch (Exception e) { throw ExceptionHelper.asRsbExceptionWithCategory(e, ErrorCategory.RSB); }
    finally {
      // Closing the reader also closes the given stream, even when reading fails.
      try { if (isr != null) isr.close(); }
      catch (IOException e) { }
    }
    return sb.toString();
  }

  /**
   Similar to writeString() but writes a byte array instead. Data is 
   written with no encoding. The stream is closed afterwards.

   @param os  OutputStream to use
   @param data  byte array to write
   @param offs  offset into data array to start from
   @param len  number of bytes to write

   @exception RSBException  thrown if an error occurs
   */
  public static void writeBytes(
    OutputStream os, byte[] data, int offs, int len
    ) throws RSBException
  {
    try {
      os.write(data, offs, len);
      // Closing inside the try means a close failure is reported. os is then set to null so the
      // finally block does not close the stream twice.
      os.close();
      os = null;
    }
    catch (Exception e) { throw ExceptionHelper.asRsbExceptionWithCategory(e, ErrorCategory.RSB); }
    finally {
      try { if (os != null) os.close(); }
      catch (Exception e) { }
    }
  }

  /**
   Writes a string with the specified encoding and closes the stream. If the
   encoding is null the platform default is used.

   @param os  OutputStream to write to
   @param data  string to write
   @param encoding  encoding to use

   @exception RSBException  thrown if an error occurs
   */
  public static void writeString(
    OutputStream os, String data, String encoding
    ) throws RSBException
  {
    OutputStreamWriter osw = null;
    try {
      if (encoding == null)
          osw = new OutputStreamWriter(os);
      else
        osw = new OutputStreamWriter(os, encoding);
      // Closing the writer flushes its buffered characters. That must happen before the stream
      // closes, or the tail of the data is lost.
      osw.write(data);
      osw.close();
      osw = null;
    }
    catch (Exception e) { throw ExceptionHelper.asRsbExceptionWithCategory(e, ErrorCategory.RSB); }
    finally {
      try {
        if (osw != null) osw.close();
      }
      catch (IOException e) { }
    }
  }

  /**
   Writes len bytes of data, starting at offs, to the given file.

   @param context  RSBContext to use while accessing files
   @param filename  file path to write to

   @exception RSBException  thrown if an error occurs
   */
  public static void writeBytes(
    RSBContext context, byte data[], String filename,
    int protectionLevel, boolean append, int offs, int len
    ) throws RSBException
  {
    // The stream is always closed by writeBytes after the write.
    OutputStream os = openOutput(context, filename, protectionLevel, append);
    writeBytes(os, data, offs, len);
  }

  /**
   Similar to writeBytes() but writes a string instead. In append mode the
   line separator is added to the data if addLineSeparator is true.

   @param context  RSBContext to use while accessing files
   @param data  string to write
   @param filename  file path to write to

   @exception RSBException  thrown if an error occurs
   */
  public static void writeString(
    RSBContext context, String data, String filename,
    int protectionLevel, boolean append, String encoding, boolean addLineSeparator
    ) throws RSBException
  {
    // The separator is appended only in append mode, with "\r\n" passed as the fallback.
    // Truncating writes are left unchanged.
    if (addLineSeparator && append) {
      data += StringUtil.getSystemProperty("line.separator", "\r\n");
    }
    OutputStream os = openOutput(context, filename, protectionLevel, append);
    writeString(os, data, encoding);
  }

  /**
   Similar to writeBytes() but writes a string instead. In append mode the
   line separator is added to the data if addLineSeparator is true.

   @param config  configuration to use for protection settings
   @param data  string to write
   @param filename  file path to write to

   @exception RSBException  thrown if an error occurs
   */
  public static void writeString(
    ProtectionConfig config, String data, String filename,
    int protectionLevel, boolean append, String encoding, boolean addLineSeparator
    ) throws RSBException
  {
    // Same rule as the context overload: the separator is added only when appending.
    if (addLineSeparator && append) {
      data += StringUtil.getSystemProperty("line.separator", "\r\n");
    }
    OutputStream os = openOutput(config, filename, protectionLevel, append);
    writeString(os, data, encoding);
  }

  /**
   Similar to readString(), but uses default text encoding.

   @exception RSBException  thrown if an error occurs
   */
  public static String readString(
    ProtectionConfig config, String filename, int userLevel
    ) throws RSBException
  {
    // A null encoding selects the platform default charset.
    return readString(config, filename, userLevel, null);
  }

  /**
   Similar to writeBytes(), but writes all bytes.

   @exception RSBException  thrown if an error occurs
   */
  public static void writeBytes(
    RSBContext context, byte data[], String filename,
    int protectionLevel
    ) throws RSBException
  {
    // This always truncates, since append is false. The whole array is written from offset 0.
    writeBytes(
      context, data, filename, protectionLevel, false, 0, data.length
      );
  }

  /**
   Similar to writeString(), but writes using UTF-8 and adds a line separator
   in append mode.

   @param context  RSBContext to use while accessing files
   @param data  string to write
   @param filename  file path to write to

   @exception RSBException  thrown if an error occurs
   */
  public static void writeString(
    RSBContext context, String data, String filename,
    int protectionLevel, boolean append
    ) throws RSBException
  {
    // This defaults to UTF-8 and adds the line separator when appending.
    writeString(
      context, data, filename, protectionLevel, append, "utf-8", true
      );
  }

  /**
   Similar to writeString(), but writes using UTF-8 and adds a line separator
   in append mode.

   @param config  configuration to use for protection settings
   @param data  string to write
   @param filename  file path to write to

   @exception RSBException  thrown if an error occurs
   */
  public static void writeString(
    ProtectionConfig config, String data, String filename,
    int protectionLevel, boolean append
    ) throws RSBException
  {
    writeString(
      config, data, filename, protectionLevel, append, "utf-8", true
      );
  }

  /**
   Similar to writeString(), but adds a line separator in append mode.

   @param config  configuration to use for protection settings
   @param data  string to write
   @param filename  file path to write to

   @exception RSBException  thrown if an error occurs
   */
  public static void writeString(
    ProtectionConfig config, String data, String filename,
    int protectionLevel, boolean append, String encoding
    ) throws RSBException
  {
    // The line separator is always added when appending.
    writeString(
      config, data, filename, protectionLevel, append, encoding, true
      );
  }

  /**
   Similar to writeString(), using UTF-8.

   @param config  configuration to use for protection settings
   @param data  string to write
   @param filename  file path to write to

   @exception RSBException  thrown if an error occurs
   */
  public static void writeUtf8String(
    ProtectionConfig config, String data, String filename,
    int protectionLevel, boolean append
    ) throws RSBException
  {
    // Same as writeString with "utf-8", including the separator when appending.
    writeString(
      config, data, filename, protectionLevel, append, "utf-8"
      );
  }
}
