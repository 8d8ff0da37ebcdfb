/*
 * Holds the settings of one file transfer and carries it out. Each setter first calls checkIdle,
 * so settings cannot change while run() is working. run() resolves the target file, repeats
 * runOnce until an attempt succeeds or the attempts run out, and always clears the active flag
 * afterwards. The data buffer works in both directions: a read fills it, and a write or append
 * sends it out.
 */
package NorvaNo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

/**
 * Moves bytes between memory (Data) and one file. The file is Path when set, else FileName in
 * Directory. run() acts by Mode: 0 reads the file into Data, 1 writes Data to the file (an
 * existing file only with Overwrite), 2 appends Data to it, 3 deletes it. A failed attempt is
 * tried again up to Retries times in all. A written file gets Permissions (octal, such as "0755")
 * where the file system supports them. Each block moved is reported to the owner's
 * onWindowUpdate with its size.
 */
public class FileComponentCore
{
  /** Raised while the defaults are applied. */
  public boolean initializing;

  private final FlowControlListener owner;
  private final Object client;
  /**
   * Set by run() for the length of a transfer, and also by setActive. While it is true and
   * initializing is false, every setter throws code 101.
   */
  private boolean active;
  private String directory = "";
  private String path = "";
  private String fileName = "";
  private int mode = 0;
  /**
   * Three or four octal digits, as setPermissions checks. The value is parsed with radix 8 only
   * after a write or append succeeds.
   */
  private String permissions = "0755";
  private boolean overwrite = false;
  /**
   * The total number of attempts, not the number of repeats: the default 1 means one try and no
   * repeat.
   */
  private int retries = 1;
  private byte[] data = new byte[0];

  public FileComponentCore(FlowControlListener owner, Object client) {
    this.owner = owner;
    this.client = client;
  }

  private void checkIdle(String name) throws ZlibFormatException {
    if (active && !initializing)
      throw new ZlibFormatException(101, "Cannot change " + name + " while the component is active.");
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public void setDirectory(String value) throws ZlibFormatException {
    checkIdle("Directory");
    directory = value == null ? "" : value;
  }

  public void setPath(String value) throws ZlibFormatException {
    checkIdle("Path");
    path = value == null ? "" : value;
  }

  public void setFileName(String value) throws ZlibFormatException {
    checkIdle("FileName");
    fileName = value == null ? "" : value;
  }

  public void setMode(int value) throws ZlibFormatException {
    checkIdle("Mode");
    if (value < 0 || value > 3)
      throw new ZlibFormatException(102, "Invalid mode " + value + ".");
    mode = value;
  }

  public void setPermissions(String value) throws ZlibFormatException {
    checkIdle("Permissions");
    if (!value.matches("[0-7]{3,4}"))
      throw new ZlibFormatException(102, "Invalid permissions " + value + ".");
    permissions = value;
  }

  public void setOverwrite(boolean value) throws ZlibFormatException {
    checkIdle("Overwrite");
    overwrite = value;
  }

  public void setRetries(int value) throws ZlibFormatException {
    checkIdle("Retries");
    // With zero or fewer, run() would make no attempt at all, so only values of 1 and above are
    // accepted.
    if (value < 1)
      throw new ZlibFormatException(102, "Invalid retry count " + value + ".");
    retries = value;
  }

  public void setData(byte[] value) throws ZlibFormatException {
    checkIdle("Data");
    data = value == null ? new byte[0] : value;
  }

  public byte[] getData() {
    return data;
  }

  /**
   * The named setting as text (name compared without case); an unknown name is refused.
   */
  public String getConfigSetting(String name) throws ZlibFormatException {
    if (name.equalsIgnoreCase("Directory")) return directory;
    if (name.equalsIgnoreCase("Path")) return path;
    if (name.equalsIgnoreCase("FileName")) return fileName;
    if (name.equalsIgnoreCase("Mode")) return "" + mode;
    if (name.equalsIgnoreCase("Permissions")) return permissions;
    if (name.equalsIgnoreCase("Overwrite")) return "" + overwrite;
    if (name.equalsIgnoreCase("Retries")) return "" + retries;
    // FullPath is built from the current settings through target(), so it throws code 103 when
    // neither Path nor FileName is set.
    if (name.equalsIgnoreCase("FullPath")) return target().getPath();
    throw new ZlibFormatException(201, "Unknown configuration setting: " + name + ".");
  }

  private File target() throws ZlibFormatException {
    // A non-empty Path wins over Directory and FileName. A FileName without a Directory is
    // relative, so it resolves against the working directory of the process.
    if (path.length() > 0) return new File(path);
    if (fileName.length() == 0)
      throw new ZlibFormatException(103, "No file is set: give Path or FileName.");
    return directory.length() > 0 ? new File(directory, fileName) : new File(fileName);
  }

  public void run() throws ZlibFormatException {
    File file = target();
    // The flag is set only after target(), so a missing file name fails without marking the
    // component active.
    active = true;
    try {
      IOException last = null;
      // With Retries 3, a file that fails twice and then succeeds returns on the third pass. If
      // all three fail, the description of the last IOException goes into error 304.
      for (int attempt = 0; attempt < retries; attempt++) {
        try {
          runOnce(file);
          return;
        } catch (IOException e) {
          last = e;
        }
      }
      throw new ZlibFormatException(304, ZlibFormatException.describe(last));
    } finally {
      // This runs after success, failure and the early return alike, so the setters work again
      // after every run.
      active = false;
    }
  }

  private void runOnce(File file) throws IOException {
    switch (mode) {
      case 0:
        try (InputStream in = new FileInputStream(file)) {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          // The file is read in blocks of this size, and the reported sizes add up to the file
          // length: a 20000-byte file reports 8192, 8192 and 3616.
          byte[] block = new byte[8192];
          int n;
          while ((n = in.read(block)) > 0) {
            out.write(block, 0, n);
            owner.onWindowUpdate(n);
          }
          // Data is replaced only after the whole file has been read, so a failed attempt leaves
          // the earlier buffer as it was.
          data = out.toByteArray();
        }
        break;
      case 1:
      case 2:
        // Only mode 1 checks whether the file exists. Mode 2 opens the stream in append mode
        // through the second FileOutputStream argument.
        if (mode == 1 && file.exists() && !overwrite)
          throw new ZlibFormatException(105, "The file " + file.getPath() + " exists and Overwrite is off.");
        // Missing parent directories are created here. The result of mkdirs is not checked, so a
        // failure shows up as the IOException from opening the stream.
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file, mode == 2)) {
          // Data of 10000 bytes is written as 8192 bytes and then 1808. Empty Data writes nothing,
          // but mode 1 still creates or truncates the file.
          for (int off = 0; off < data.length; off += 8192) {
            int n = Math.min(8192, data.length - off);
            out.write(data, off, n);
            owner.onWindowUpdate(n);
          }
        }
        // Permissions are applied after every successful write or append, so an existing file also
        // gets them each time.
        applyPermissions(file);
        break;
      // Mode 3 is the only other value setMode allows. Deleting a file that does not exist counts
      // as success.
      default:
        if (file.exists() && !file.delete())
          throw new IOException("Cannot delete " + file.getPath() + ".");
        break;
    }
  }

  private void applyPermissions(File file) {
    // Each octal digit gives three bits: "0754" parses to 492, which gives the owner rwx, the
    // group r-x and others r--.
    int bits = Integer.parseInt(permissions, 8);
    // The entries run from bit 0 upward, so bit i of the parsed value selects order[i]. Any bits
    // above bit 8, such as those from a fourth leading digit, are ignored.
    PosixFilePermission[] order = {
      PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
      PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
      PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ };
    Set<PosixFilePermission> set = new HashSet<PosixFilePermission>();
    for (int i = 0; i < order.length; i++)
      if ((bits & (1 << i)) != 0) set.add(order[i]);
    try {
      Files.setPosixFilePermissions(file.toPath(), set);
    } catch (UnsupportedOperationException | IOException e) {
      // File systems without POSIX permissions keep their own.
    }
  }
}
