package NorvaNo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents a file contained in a tar archive.  This class also represents the header record of a tar
 * entry.
 */
public class TarEntry extends BaseValue
{
    // fields used to represent a tar header

    private boolean flagged = false;
    /**
     * The header flags and names start at neutral defaults: empty strings, zero, and -1 for "not
     * set".
     */
    private boolean extended = false;
    private int typeFlag = 0;
    private int linkIndex = -1;
    private int gidNumber = 0;
    private String userName = "";
    private String groupName = "";
    private String linkName = "";
    private String prefix = "";
    private String magic = "";
    private String version = "";
    private long size = 0;
    /**
     * A value of -1 means no header offset is recorded, and computeSize then checks the file named
     * by linkName instead.
     */
    private long headerOffset = -1;
    private long mtime = 0;
    /**
     * This is only read by computeSize, and only when headerOffset is set.
     */
    private long realSize = -1;
    private byte[] modeBytes = null;
    private byte[] checksumBytes = null;

    private InputStream dataStream = null;
    /**
     * Both extra and comment bytes start as the shared empty array, so readers can test the length
     * without a null check.
     */
    private byte[] extraBytes = BaseValue.EMPTY_BYTES;
    /**
     * This is built lazily over extraBytes by openStream and then reused, so repeated calls share
     * one read position.
     */
    private InputStream streamCache = null;

    private boolean directory = false;
    private boolean valid = true;

    private byte[] commentBytes = BaseValue.EMPTY_BYTES;

    private OutputStream outputStream = null;

    /**
     * Builds the eight byte mode field: the prefix "0100", the three given digits and a zero terminator.
     *
     * @param modeBytes The three mode digits.
     *
     * @return The bytes that were generated.
     */
    public static byte[] toModeBytes(byte[] modeBytes)
    {
        // The mode field is always eight bytes: four fixed digits, three permission digits and a
        // zero terminator.
        byte[] bytes = new byte[8];
        writeModeBytes(modeBytes, bytes);
        return bytes;
    }

    /**
     * The source must hold at least three bytes and the dest at least eight, or indexing throws.
     * For example, "755" becomes the bytes of "0100755" followed by a 0.
     */
    public static void writeModeBytes(byte[] source, byte[] dest)
    {
        dest[0] = '0';
        dest[1] = '1';
        dest[2] = '0';
        dest[3] = '0';
        dest[4] = source[0];
        dest[5] = source[1];
        dest[6] = source[2];
        dest[7] = 0;
    }

    /**
     * Creates a new instance of the <code>TarEntry</code> class.
     */
    public TarEntry()
    {
        // Every new entry starts with a valid mode, so modeBytes is non-null unless
        // setModeBytes(null) is called later.
        this.setMode("644");
    }

    /**
     * Indicates whether this tar entry is valid.
     */
    public boolean isValid()
    {
        return this.valid;
    }

    /**
     * Indicates if this entry refers to a directory.
     *
     * @return True if this entry refers to a directory.
     */
    public boolean isDirectory()
    {
        return this.directory;
    }

    /**
     * Indicates whether the entry is flagged.
     *
     * @return True if the entry is flagged.
     */
    public boolean isFlagged()
    {
        return this.flagged;
    }

    /**
     * Gives the type of this entry.
     */
    public int getTypeFlag()
    {
        return this.typeFlag;
    }

    /**
     * Gives the user name for this entry.
     *
     * @return The user name that this entry records.
     */
    public String getUserName()
    {
        return this.userName;
    }

    /**
     * Gives the size of the file.
     *
     * @return The length in bytes of the file data.
     */
    public long getSize()
    {
        return this.size;
    }

    /**
     * Gives the group name.
     *
     * @return The group name that this entry records.
     */
    public String getGroupName()
    {
        return this.groupName;
    }

    /**
     * Gives the header offset.
     *
     * @return The offset of the header, or -1 if none is set.
     */
    public long getHeaderOffset()
    {
        return this.headerOffset;
    }

    /**
     * Gives the link index.
     *
     * @return The link index of this entry.
     */
    public int getLinkIndex()
    {
        return this.linkIndex;
    }

    /**
     * Gives the time the file was last modified.
     *
     * @return The time that this file was last modified.
     */
    public long getMtime()
    {
        return this.mtime;
    }

    /**
     * Gives the link name.
     *
     * @return The link name of this entry.
     */
    public String getLinkName()
    {
        return this.linkName;
    }

    /**
     * If the header offset is set, gives the real size; otherwise the length of the file named by the link name,
     * or -1 if that file does not exist.
     *
     * @return The computed size.
     */
    public long computeSize()
    {
        // When a header offset is recorded, realSize is returned as is, even if it is still -1.
        if (this.headerOffset != -1) {
            return this.realSize;
        }

        // This touches the file system, and linkName is resolved relative to the working
        // directory.
        if (new File(this.linkName).exists()) {
            return new File(this.linkName).length();
        }

        return -1;
    }

    /**
     * Gives the group id number.
     *
     * @return The group id number of this entry.
     */
    public int getGidNumber()
    {
        return this.gidNumber;
    }

    /**
     * Gives the prefix of the file.
     *
     * @return Returns the prefix of the entry.
     */
    public String getPrefix()
    {
        return this.prefix;
    }

    /**
     * Gets the stream containing the entry's data.
     *
     * @return An InputStream that contains the data for this entry.
     */
    public InputStream getDataStream()
    {
        return this.dataStream;
    }

    /**
     * Gives the magic name.
     *
     * @return The magic name.
     */
    public String getMagic()
    {
        return this.magic;
    }

    /**
     * Indicates whether an extended header is present for this entry.
     *
     * @return True if there exists an extended header.
     */
    public boolean isExtended()
    {
        return this.extended;
    }

    /**
     * Reads three characters from the mode bytes, starting at offset 4.
     *
     * @return The characters read.
     */
    public String readVersion()
    {
        // This reads the three permission digits that writeModeBytes put at offsets 4 to 6. For
        // example, "0100644" gives "644".
        return ByteUtils.readString(this.modeBytes, 4, 3);
    }

    /**
     * Gives the mode field for the tar entry.
     */
    public byte[] getModeBytes()
    {
        return this.modeBytes;
    }

    /**
     * Gives the checksum field for the tar entry.
     */
    public byte[] getChecksumBytes()
    {
        return this.checksumBytes;
    }

    /**
     * Gives the version as a string.
     *
     * @return The version of the tar archive.
     */
    public String getVersion()
    {
        return this.version;
    }

    /**
     * Gives the extra bytes of this entry.
     *
     * @return The extra bytes.
     */
    public byte[] getExtraBytes()
    {
        return this.extraBytes;
    }

    /**
     * Gives the comment bytes.
     *
     * @return The comment bytes.
     */
    public byte[] getCommentBytes()
    {
        return this.commentBytes;
    }

    /**
     * Sets the valid flag.
     *
     * @param newValue The new value to assign to valid.
     */
    public void setValid(boolean newValue)
    {
        this.valid = newValue;
    }

    /**
     * Sets the directory flag.
     *
     * @param newValue Sets the value of directory.
     */
    public void setDirectory(boolean newValue)
    {
        this.directory = newValue;
    }

    /**
     * Sets the flagged flag.
     *
     * @param newValue The new value to assign to flagged.
     */
    public void setFlagged(boolean newValue)
    {
        this.flagged = newValue;
    }

    /**
     * Sets the typeFlag.
     *
     * @param newValue The new value to assign to typeFlag.
     */
    public void setTypeFlag(int newValue)
    {
        this.typeFlag = newValue;
    }

    /**
     * Sets the userName.
     *
     * @param newValue The new value to assign to userName.
     */
    public void setUserName(String newValue)
    {
        this.userName = newValue;
    }

    /**
     * Sets the size.
     *
     * @param newValue The new value to assign to size.
     */
    public void setSize(long newValue)
    {
        this.size = newValue;
    }

    /**
     * Sets the groupName.
     *
     * @param newValue The new value to assign to groupName.
     */
    public void setGroupName(String newValue)
    {
        this.groupName = newValue;
    }

    /**
     * Sets the headerOffset.
     *
     * @param newValue The new value to assign to headerOffset.
     */
    public void setHeaderOffset(long newValue)
    {
        this.headerOffset = newValue;
    }

    /**
     * Sets the linkIndex.
     *
     * @param newValue The new value to assign to linkIndex.
     */
    public void setLinkIndex(int newValue)
    {
        this.linkIndex = newValue;
    }

    /**
     * Sets the mtime.
     *
     * @param newValue The new value to assign to mtime.
     */
    public void setMtime(long newValue)
    {
        this.mtime = newValue;
    }

    /**
     * Sets the linkName.
     *
     * @param newValue The new value to assign to linkName.
     */
    public void setLinkName(String newValue)
    {
        this.linkName = newValue;
    }

    /**
     * Sets the realSize.
     *
     * @param newValue The new value to assign to realSize.
     */
    public void setRealSize(long newValue)
    {
        this.realSize = newValue;
    }

    /**
     * Sets the gidNumber.  A value of 1 clears the flagged state, a value of 2 or 3 sets it.
     *
     * @param newValue The new value to assign to gidNumber.
     */
    public void setGidNumber(int newValue)
    {
        this.gidNumber = newValue;

        // Only gid numbers 1, 2 and 3 change the flagged state; any other value leaves it as it
        // was.
        if (newValue == 1) {
            this.flagged = false;
        }

        if (newValue == 2) {
            this.flagged = true;
        }

        if (newValue == 3) {
            this.flagged = true;
        }
    }

    /**
     * Sets the prefix.
     *
     * @param newValue The new value to assign to prefix.
     */
    public void setPrefix(String newValue)
    {
        this.prefix = newValue;
    }

    /**
     * Sets the input stream for the data.
     *
     * @param newValue The entry data stream.
     */
    public void setDataStream(InputStream newValue)
    {
        this.dataStream = newValue;
    }

    /**
     * Sets the magic name.  A null value is stored as an empty string.
     *
     * @param newValue The new value to assign to magic name.
     */
    public void setMagic(String newValue)
    {
        this.magic = newValue == null ? "" : newValue;
    }

    /**
     * Set whether an extended header exists.
     *
     * @param newValue The new value to assign to extended.
     */
    public void setExtended(boolean newValue)
    {
        this.extended = newValue;
    }

    /**
     * Sets the modeBytes.
     *
     * @param newValue The new value to assign to modeBytes.
     */
    public void setModeBytes(byte[] newValue)
    {
        this.modeBytes = newValue;
    }

    /**
     * Sets the modeBytes from a three digit (0-7) octal permission string.
     *
     * @param newValue The permission digits.
     */
    public void setMode(String newValue)
    {
        // The string must give exactly three bytes, each from '0' to '7' (ASCII 48 to 55), or the
        // call fails with code 129 and the mode stays as before.
        byte[] bytes = ByteUtils.toBytes(newValue);

        if (3 != bytes.length) {
            throw new ZlibFormatException(129, "Invalid tar permissions format. Must be three digits from 0 to 7.");
        }

        for (int i = 0; i < 3; i++) {
            if (bytes[i] < 48 || bytes[i] > 55) {
                throw new ZlibFormatException(129, "Invalid tar permissions format. Must be three digits from 0 to 7.");
            }
        }

        this.modeBytes = toModeBytes(bytes);
    }

    /**
     * Sets the checksumBytes.
     *
     * @param newValue The new value to assign to checksumBytes.
     */
    public void setChecksumBytes(byte[] newValue)
    {
        this.checksumBytes = newValue;
    }

    /**
     * Sets the version string.
     *
     * @param version The version of the tar archive.
     */
    public void setVersionString(String version)
    {
        this.version = version;
    }

    /**
     * Sets the extra bytes of this entry.
     *
     * @param extraBytes The new extra bytes.
     */
    public void setExtraBytes(byte[] extraBytes)
    {
        this.extraBytes = extraBytes;
    }

    /**
     * Sets the comment bytes.  A null value is ignored.
     *
     * @param newValue The new comment.
     */
    public void setCommentBytes(byte[] newValue)
    {
        // A null is ignored so commentBytes never becomes null and getCommentString can always pad
        // it.
        if (newValue != null) {
            this.commentBytes = newValue;
        }
    }

    /**
     * Gives the comment bytes.
     *
     * @return The comment bytes as a string.
     */
    public String getCommentString()
    {
        // The comment is padded to eight bytes before it is turned into a string.
        return ByteUtils.bytesToString(ByteUtils.padBytes(8, this.commentBytes));
    }

    /**
     * Creates a new <code>TarEntry</code> with the information in this <code>TarEntry</code>.
     *
     * @return A <code>TarEntry</code> with this <code>TarEntry</code>'s information.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // The copy starts from the constructor, so it gets the default mode first and then has it
        // replaced by a copy of this entry's modeBytes.
        TarEntry copy = new TarEntry();
        copy.setTypeFlag(this.typeFlag);
        copy.setUserName(this.userName);
        copy.setSize(this.size);
        copy.setGroupName(this.groupName);
        copy.setHeaderOffset(this.headerOffset);
        copy.setLinkIndex(this.linkIndex);
        copy.setMtime(this.mtime);
        copy.setPrefix(this.prefix);
        copy.setExtended(this.extended);
        copy.setChecksumBytes(this.checksumBytes);
        copy.setLinkName(this.linkName);
        copy.setRealSize(this.realSize);
        // The data stream and the extra bytes are shared with the copy, not duplicated, so reading
        // through one entry moves the position seen by the other.
        copy.setDataStream(this.dataStream);
        copy.setModeBytes(ByteUtils.copyBytes(this.modeBytes));
        copy.setVersionString(this.version);
        // gidNumber is set before flagged, because setGidNumber can change flagged; the setFlagged
        // call after it restores the source's value.
        copy.setGidNumber(this.gidNumber);
        copy.setMagic(this.magic);
        copy.setFlagged(this.flagged);
        copy.setExtraBytes(this.extraBytes);
        copy.setValid(this.valid);
        copy.setDirectory(this.directory);
        copy.setCommentBytes(this.commentBytes);
        return copy;
    }

    /**
     * Returns a cached stream over the extra bytes when there are any, otherwise the data stream.
     *
     * @return The stream that holds the entry's data.
     */
    InputStream openStream()
    {
        // When extra bytes are present they take priority over the data stream.
        if (null != this.extraBytes && 0 < this.extraBytes.length) {
            if (null == this.streamCache) {
                this.streamCache = new ByteArrayInputStream(this.extraBytes);
            }

            return this.streamCache;
        } else {
            return this.getDataStream();
        }
    }

    public OutputStream getOutputStream()
    {
        return this.outputStream;
    }
}
