/*
 * Holds the attributes of an SFTP file and converts them to and from the wire layout for a given
 * protocol version. The constructor reads the fields in a fixed order, and each read depends on a
 * bit of the flags word and on the version. writeTo writes the same order after masking the flags
 * down to the bits that version is written with. Times are kept multiplied by TIME_SCALE and
 * divided by it again when written. The directory and symlink flags come from the type byte or the
 * permission bits, and permissionString renders a listing-style mode string from them.
 */
package NorvaNo;

public class SftpFileAttributes implements Cloneable
{

    /**
     * TIME_SCALE is used as a multiplication factor for the time values.
     */
    public static long TIME_SCALE = 1000;
    /**
     * Bit set that decides which optional fields the constructor reads; writeTo masks it per
     * version rather than using it unchanged.
     */
    int flags = 0;
    // SFTP protocol version 4
    int type = 1;
    /**
     * Derived when read, from the type byte (2) on version 4 and later or from the permission bits
     * before that; setters do not update it.
     */
    boolean directory = false;
    boolean symlink = false;
    long size = 0;
    // SFTP protocol version 6
    long allocSize = 0;
    String owner = "";
    String group = "";
    int permissions = 0;
    /**
     * Holds the wire value multiplied by TIME_SCALE, so 5 on the wire is stored as 5000.
     */
    long accessTime = 0;
    // SFTP protocol version 4 and later
    int accessTimeExt = 0;
    long modifyTime = 0;
    // SFTP protocol version 4 and later
    int modifyTimeExt = 0;
    long createTime = 0;
    // SFTP protocol version 4 and later
    int createTimeExt = 0;
    String comment = "";
    // SFTP protocol version 5 and 6
    int uid = 0;
    int gid = 0;
    // SFTP protocol version 6
    int aclFlags = 0;
    String acl = "";
    int extAttrCount = 0;
    String extendedAttrs = "";

    SftpFileAttributes()
    {
    }

    /**
     * The reads must follow the wire order exactly, because each read advances the message;
     * skipping a gated field would misalign every field after it. Before version 4 no type byte is
     * read, so type keeps its default of 1.
     */
    SftpFileAttributes(ProtoWriter msg, int version)
    {
        this.flags = msg.readInt();
        if (version >= 4)
        {
            this.type = msg.readByte();
            directory = (this.type == 2);
            symlink = (this.type == 3);
        }
        if ((this.flags & 1) == 1)
        {
            this.size = msg.readLong();
        }
        // The allocation size is read only when the version is at least 6 and bit 0x400 is set.
        if (version >= 6 && (this.flags & 0x400) == 1024)
        {
            this.allocSize = msg.readLong();
        }
        // Before version 4, owner and group arrive as integers under bit 2 and are stored as
        // decimal strings, so 1000 becomes "1000". Later versions read them as strings under bit
        // 128.
        if (version < 4)
        {
            if ((this.flags & 2) == 2)
            {
                this.owner = "" + msg.readInt();
                this.group = "" + msg.readInt();
            }
        }
        else
        {
            if ((this.flags & 128) == 128)
            {
                this.owner = msg.readString();
                this.group = msg.readString();
            }
        }
        if ((this.flags & 4) == 4)
        {
            this.permissions = msg.readInt();
            if (version < 4)
            {
                // Compares the 0xF000 part of the permissions: 16384 sets directory and 40960 sets
                // symlink. For example, 0x41ED masks to 0x4000, which is 16384.
                directory = (this.permissions & 0xF000) == 16384;
                symlink = (this.permissions & 0xF000) == 40960;
            }
        }
        if (version < 4)
        {
            if ((this.flags & 8) == 8)
            {
                // Seconds become milliseconds, so 5 becomes 5000. The flag 8 field before version
                // 4 holds the access time and the modification time.
                this.accessTime = msg.readInt() * TIME_SCALE;
                this.modifyTime = msg.readInt() * TIME_SCALE;
            }
        }
        else
        {
            // From version 4 each time has its own bit (8, 16, 32) and a 64-bit value, followed by
            // an extra int when bit 256 is set.
            if ((this.flags & 8) == 8)
            {
                this.accessTime = msg.readLong() * TIME_SCALE;
                if ((this.flags & 256) == 256)
                {
                    this.accessTimeExt = msg.readInt();
                }
            }
            if ((this.flags & 16) == 16)
            {
                this.modifyTime = msg.readLong() * TIME_SCALE;
                if ((this.flags & 256) == 256)
                {
                    this.modifyTimeExt = msg.readInt();
                }
            }
            if ((this.flags & 32) == 32)
            {
                this.createTime = msg.readLong() * TIME_SCALE;
                if ((this.flags & 256) == 256)
                {
                    this.createTimeExt = msg.readInt();
                }
            }
            // Bit 32768 holds a long and, with bit 256, an int; both are read so the fields after
            // them stay aligned.
            if ((this.flags & 32768) == 32768)
            {
                long modes = msg.readLong();
                if ((this.flags & 256) == 256)
                {
                    int nanos = msg.readInt();
                }
            }

        }
        if (version >= 4)
        {
            if ((this.flags & 64) == 64)
            {
                this.comment = msg.readString();
            }
        }
        // The uid is read from version 5 under bit 512, but the gid only from version 6.
        if (version >= 5)
        {
            if ((this.flags & 512) == 512)
            {
                this.uid = msg.readInt();
                if (version >= 6)
                    this.gid = msg.readInt();
            }
        }
        if (version >= 6)
        {
            if ((this.flags & 2048) == 2048)
            {
                this.aclFlags = msg.readByte();
            }
            if ((this.flags & 4096) == 4096)
            {
                this.acl = msg.readString();
            }
            if ((this.flags & 8192) == 8192)
            {
                this.extAttrCount = msg.readInt();
            }
            if ((this.flags & 16384) == 16384)
            {
                this.extendedAttrs = msg.readString();
            }
        }
        // The top bit announces a count followed by that many key and value string pairs.
        if ((this.flags & 0x80000000) == 0x80000000)
        {
            int extendedCount = msg.readInt();

            for (int x = 0; x < extendedCount; x++)
            {
                String key = msg.readString();
                String value = msg.readString();
            }
        }
    }

    /**
     * The local flags shadows the field, so masking never changes the stored flags. The layout
     * mirrors the constructor so that a peer of the same version can read it back.
     */
    public void writeTo(ProtoWriter writer, int version)
    {
        int flags = 0;

        if (version >= 6)
        {
            // 0x7bfd clears bit 2, bit 1024 and every bit from 32768 up. 1021 and 509 clear bit 2
            // and every bit above 512 or 256. 15 keeps only bits 1, 2, 4 and 8. For example, flags
            // 0x85 at version 3 become 0x85 & 15 = 5, so owner and group are not sent.
            flags = this.flags & 0x7bfd;
        }
        else
        {
            if (version >= 5)
            {
                flags = this.flags & 1021;
            }
            else
            {
                if (version >= 4)
                {
                    flags = this.flags & 509;
                }
                else
                {
                    flags = this.flags & 15;
                }
            }
        }
        writer.writeInt(flags);
        if (version >= 4)
        {
            writer.writeByte(this.type);
        }
        if ((flags & 1) == 1)
        {
            writer.writeLong(this.size);
        }
        if (version < 4)
        {
            if ((flags & 2) == 2)
            {
                // Empty owner or group is replaced by "0" in the fields themselves, so this call
                // changes the object.
                if (this.owner.length() == 0)
                {
                    this.owner = "0";
                }
                if (this.group.length() == 0)
                {
                    this.group = "0";
                }

                try
                {
                    // A name that is not a decimal number, such as "alice", is written as 0
                    // because the parse exception is caught.
                    writer.writeInt(Integer.parseInt(this.owner));
                }
                catch (Exception ex)
                {
                    writer.writeInt(0);
                }

                try
                {
                    writer.writeInt(Integer.parseInt(this.group));
                }
                catch (Exception ex)
                {
                    writer.writeInt(0);
                }
            }
        }
        else
        {
            if ((flags & 128) == 128)
            {
                writer.writeString(this.owner);
                writer.writeString(this.group);
            }
        }
        if ((flags & 4) == 4)
        {
            writer.writeInt(this.permissions);
        }
        if (version < 4)
        {
            if ((flags & 8) == 8)
            {
                // Divides by TIME_SCALE to undo the scaling applied when reading, so 5000 goes
                // back out as 5. Before version 4 the result is cast to int.
                writer.writeInt((int)(this.accessTime / TIME_SCALE));
                writer.writeInt((int)(this.modifyTime / TIME_SCALE));
            }
        }
        else
        {
            if ((flags & 8) == 8)
            {
                writer.writeLong(this.accessTime / TIME_SCALE);
                if ((flags & 256) == 256)
                {
                    writer.writeInt(this.accessTimeExt);
                }
            }
            if ((flags & 16) == 16)
            {
                writer.writeLong(this.modifyTime / TIME_SCALE);
                if ((flags & 256) == 256)
                {
                    writer.writeInt(this.modifyTimeExt);
                }
            }
            if ((flags & 32) == 32)
            {
                writer.writeLong(this.createTime / TIME_SCALE);
                if ((flags & 256) == 256)
                {
                    writer.writeInt(this.createTimeExt);
                }
            }
        }
        if (version >= 4)
        {
            if ((flags & 64) == 64)
            {
                writer.writeString(this.comment);
            }
        }
        if (version >= 5)
        {
            if ((flags & 512) == 512)
            {
                writer.writeInt(this.uid);
                if (version >= 6)
                    writer.writeInt(this.gid);
            }
        }
        if (version >= 6)
        {
            if ((flags & 2048) == 2048)
            {
                writer.writeByte(this.aclFlags);
            }
            if ((flags & 4096) == 4096)
            {
                writer.writeString(this.acl);
            }
            if ((flags & 8192) == 8192)
            {
                writer.writeInt(this.extAttrCount);
            }
            if ((flags & 16384) == 16384)
            {
                writer.writeString(this.extendedAttrs);
            }
        }
    }

    /**
     * Renders a listing-style mode string such as "-rwxr-xr-x".
     */
    public String permissionString()
    {
        byte[] p = ByteUtils.stringToBytes("-rwxrwxrwx");

        if (this.directory || this.getType() == 2)
        {
            p[0] = (byte) 'd';
        }
        // Checked after the directory test, so a symlink marker wins when both conditions hold.
        if (this.symlink || this.getType() == 3)
        {
            p[0] = (byte) 'l';
        }

        // v walks the nine permission bits from 256 down to 1 while c walks string positions 1 to
        // 9, and each clear bit turns its letter into '-'. For example, permissions 493 (octal
        // 755) give "-rwxr-xr-x".
        int v = 256;
        int c = 1;
        do
        {
            if ((v & this.permissions) != v)
            {
                p[c] = (byte) '-';
            }
            v = (int) (v / 2);
            c++;
        }
        while (v > 0);

        return ByteUtils.bytesToString(p);
    }

    // flags
    public void setFlags(int value)
    {
        this.flags = value;
    }

    public long getAccessTime()
    {
        return accessTime;
    }

    public void setAccessTime(long value)
    {
         accessTime = value;
    }

    public int getAccessTimeExt()
    {
        return accessTimeExt;
    }

    public void setAccessTimeExt(int value)
    {
        accessTimeExt = value;
    }

    public long getAllocSize()
    {
        return allocSize;
    }

    public void setAllocSize(long value)
    {
        allocSize = value;
    }

    public int getUid()
    {
        return uid;
    }

    public void setUid(int value)
    {
        uid = value;
    }

    public int getGid()
    {
        return gid;
    }

    public void setGid(int value)
    {
        gid = value;
    }

    public long getModifyTime()
    {
        return modifyTime;
    }

    public void setModifyTime(long value)
    {
        modifyTime = value;
    }

    public int getModifyTimeExt()
    {
        return modifyTimeExt;
    }

    public void setModifyTimeExt(int value)
    {
        modifyTimeExt = value;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long value)
    {
        size = value;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int value)
    {
        type = value;
    }

    public String getGroup()
    {
        return group;
    }

    public void setGroup(String value)
    {
        group = value;
    }

    public int getExtAttrCount()
    {
        return extAttrCount;
    }

    public void setExtAttrCount(int value)
    {
        extAttrCount = value;
    }

    public String getExtendedAttrs()
    {
        return extendedAttrs;
    }

    public void setExtendedAttrs(String value)
    {
        extendedAttrs = value;
    }

    public String getAcl()
    {
        return acl;
    }

    public void setAcl(String value)
    {
        acl = value;
    }

    public long getCreateTime()
    {
        return createTime;
    }

    public void setCreateTime(long value)
    {
        createTime = value;
    }

    public int getCreateTimeExt()
    {
        return createTimeExt;
    }

    public void setCreateTimeExt(int value)
    {
        createTimeExt = value;
    }

    public String getOwner()
    {
        return owner;
    }

    public void setOwner(String value)
    {
        owner = value;
    }

    public int getPermissions()
    {
        return permissions;
    }

    public void setPermissions(int value)
    {
        permissions = value;
    }

    public int getAclFlags()
    {
        return aclFlags;
    }

    public void setAclFlags(int value)
    {
        aclFlags = value;
    }

    /**
     * Object.clone copies every field, and all fields are primitives or Strings, so the copy
     * shares no mutable state with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
