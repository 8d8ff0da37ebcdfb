/*
 * Lists and extracts the entries of one zip, tar or gzip file; open() must run first, since
 * entryCount, entryName, read and select all use the names it gathers. For zip the ZipFile it
 * opens is kept until close(). For tar, names and tarEntries are filled together, so an entry's
 * index in names is also its index in tarEntries, which read depends on. A gzip file yields one
 * entry and is decompressed from its start on each read.
 */
package NorvaNo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the entries of an archive file (zip with java.util.zip, tar by its 512-byte headers, gzip
 * as one entry named like the file without ".gz"). Entry names use "/" and folders end with "/".
 * An entry is read with {@link #read(String, OutputStream)}, or copied with
 * {@link #select(String)} into the folder {@link #setTarget(String)} named, under its own name.
 */
public class ArchiveReader {
    private final String file;
    private final ArchiveType type;
    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayList<TarEntry> tarEntries = new ArrayList<TarEntry>();
    private ZipFile zip;
    private String target;

    public ArchiveReader(String file, ArchiveType type) {
        this.file = file;
        this.type = type;
    }

    /** Reads the list of entries. */
    public void open() throws IOException {
        // Clearing both lists lets open run again without duplicating entries.
        names.clear();
        tarEntries.clear();
        if (type == ArchiveType.ZIP) {
            zip = new ZipFile(file);
            Enumeration<? extends ZipEntry> e = zip.entries();
            while (e.hasMoreElements()) {
                names.add(e.nextElement().getName());
            }
        } else if (type == ArchiveType.TAR) {
            readTarHeaders();
        } else if (type == ArchiveType.GZIP) {
            // The entry keeps the file's own case while the suffix test ignores it: "logs.tgz"
            // gives "logs.tar", "A.JSON.GZ" gives "A.JSON", and any other name is kept unchanged.
            String name = new File(file).getName();
            String lower = name.toLowerCase();
            if (lower.endsWith(".tgz")) {
                name = name.substring(0, name.length() - 4) + ".tar";
            } else if (lower.endsWith(".gz")) {
                name = name.substring(0, name.length() - 3);
            }
            names.add(name);
        } else {
            throw new IOException("The file " + file + " is not an archive.");
        }
    }

    public int entryCount() {
        return names.size();
    }

    public String entryName(int index) {
        return names.get(index);
    }

    /** The folder that {@link #select(String)} copies entries to. */
    public void setTarget(String directory) {
        this.target = directory;
    }

    /** Copies the entry to the target folder, under its name (its folders are made). */
    public void select(String entryName) throws IOException {
        // Canonical paths resolve ".." and links, so an entry such as "../x" lands outside base
        // and fails below; with no target, base is the current working folder.
        File base = (target == null ? new File("") : new File(target)).getCanonicalFile();
        File out = new File(base, entryName).getCanonicalFile();
        // Path.startsWith compares whole name elements, so "/tmp/ab" does not count as lying
        // inside "/tmp/a".
        if (!out.toPath().startsWith(base.toPath())) {
            throw new IOException("The entry " + entryName + " lies outside the folder " + base + ".");
        }
        if (entryName.endsWith("/")) {
            out.mkdirs();
            return;
        }
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        try (OutputStream os = new FileOutputStream(out)) {
            read(entryName, os);
        }
    }

    /** Writes the data of the entry; an entry that is not there is an error naming it. */
    public void read(String entryName, OutputStream out) throws IOException {
        // indexOf returns the first match, so when names repeat, the first entry with that name is
        // read.
        int index = names.indexOf(entryName);
        if (index < 0) {
            throw new IOException("The archive " + file + " has no entry " + entryName + ".");
        }
        if (type == ArchiveType.ZIP) {
            try (InputStream in = zip.getInputStream(zip.getEntry(entryName))) {
                in.transferTo(out);
            }
        } else if (type == ArchiveType.GZIP) {
            // A gzip archive has a single entry, so the whole file is decompressed whatever name
            // was asked for.
            try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
                in.transferTo(out);
            }
        } else {
            TarEntry entry = tarEntries.get(index);
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(entry.getHeaderOffset() + 512);
                byte[] buffer = new byte[65536];
                long left = entry.getSize();
                while (left > 0) {
                    // Each read asks for no more than the bytes left, so the padding after an
                    // entry's data is never copied.
                    int n = raf.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n < 0) {
                        throw new IOException("The tar archive " + file + " ends inside the entry " + entryName + ".");
                    }
                    out.write(buffer, 0, n);
                    left -= n;
                }
            }
        }
    }

    public void close() {
        if (zip != null) {
            try {
                zip.close();
            } catch (IOException ignored) {
                // nothing more to read
            }
            zip = null;
        }
    }

    // ustar and GNU tar: a 512-byte header (name 0-99, size 124-135 in octal, type flag 156,
    // magic 257, prefix 345-499) before the data, which is padded to 512 bytes. A GNU 'L' entry
    // holds the long name of the next entry; pax headers ('x', 'g') give a "path" record.
    private void readTarHeaders() throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long offset = 0;
            long length = raf.length();
            byte[] header = new byte[512];
            String longName = null;
            // The loop stops when less than one full header is left in the file.
            while (offset + 512 <= length) {
                raf.seek(offset);
                raf.readFully(header);
                // An all-zero block marks the end of the archive.
                if (isZero(header)) {
                    break;
                }
                String name = text(header, 0, 100);
                long size = octal(header, 124, 12);
                char flag = (char) header[156];
                String magic = text(header, 257, 6);
                // text stops at the first NUL, so both "ustar\0" and "ustar " start with "ustar"
                // and use the prefix field.
                String prefix = magic.startsWith("ustar") ? text(header, 345, 155) : "";
                long data = offset + 512;
                // Only 'L' and 'x' set the pending name; a 'g' body is read and leaves it
                // unchanged.
                if (flag == 'L' || flag == 'x' || flag == 'g') {
                    byte[] body = new byte[(int) size];
                    raf.seek(data);
                    raf.readFully(body);
                    if (flag == 'L') {
                        longName = text(body, 0, body.length);
                    } else if (flag == 'x') {
                        longName = paxPath(body, longName);
                    }
                } else {
                    // A pending long name takes precedence over prefix and name; otherwise prefix
                    // "data" and name "a.json" give "data/a.json".
                    String full = longName != null ? longName : (prefix.isEmpty() ? name : prefix + "/" + name);
                    // The pending name is cleared so it applies only to the one entry that follows
                    // it.
                    longName = null;
                    boolean dir = flag == '5' || full.endsWith("/");
                    if (dir && !full.endsWith("/")) {
                        full = full + "/";
                    }
                    // Regular files ('0', the older NUL flag, '7') and folders are listed; other
                    // types such as links are skipped, though offset still steps past their data
                    // below.
                    if (flag == '0' || flag == 0 || flag == '7' || dir) {
                        TarEntry entry = new TarEntry();
                        entry.setHeaderOffset(offset);
                        // Folders get size 0, so read writes nothing for them.
                        entry.setSize(dir ? 0 : size);
                        entry.setDirectory(dir);
                        entry.setTypeFlag(flag);
                        entry.setMagic(magic);
                        entry.setPrefix(prefix);
                        entry.setMtime(octal(header, 136, 12));
                        tarEntries.add(entry);
                        // A leading "./" is dropped, so "./a/b.txt" is listed as "a/b.txt".
                        names.add(full.startsWith("./") ? full.substring(2) : full);
                    }
                }
                // Data is padded to whole 512-byte blocks: a size of 700 takes (700+511)/512 = 2
                // blocks, so the next header is at offset + 512 + 1024.
                offset = data + ((size + 511) / 512) * 512;
            }
        }
    }

    /**
     * Pax records have the form "length key=value"; for "20 path=dir/f.txt" the text after the
     * first space starts with "path=", and skipping that space plus "path=" (6 characters) leaves
     * "dir/f.txt". With no path record the current name is kept.
     */
    private static String paxPath(byte[] body, String current) {
        String records = new String(body, StandardCharsets.UTF_8);
        for (String line : records.split("\n")) {
            int space = line.indexOf(' ');
            if (space > 0 && line.startsWith("path=", space + 1)) {
                return line.substring(space + 6);
            }
        }
        return current;
    }

    private static boolean isZero(byte[] b) {
        for (byte x : b) {
            if (x != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads up to the first NUL, the end of the field or the end of the array, whichever comes
     * first, and decodes the bytes as UTF-8.
     */
    private static String text(byte[] b, int offset, int length) {
        int end = offset;
        while (end < offset + length && end < b.length && b[end] != 0) {
            end++;
        }
        return new String(b, offset, end - offset, StandardCharsets.UTF_8);
    }

    private static long octal(byte[] b, int offset, int length) {
        if ((b[offset] & 0x80) != 0) {
            // base-256 (GNU) for sizes past 8 GiB
            long v = b[offset] & 0x7F;
            for (int i = 1; i < length; i++) {
                v = (v << 8) | (b[offset + i] & 0xFF);
            }
            return v;
        }
        // Octal fields are padded with spaces or NULs, hence the trim; "0000001274 " gives
        // 1*512+2*64+7*8+4 = 700, and an empty field gives 0.
        String s = text(b, offset, length).trim();
        return s.isEmpty() ? 0 : Long.parseLong(s, 8);
    }
}
