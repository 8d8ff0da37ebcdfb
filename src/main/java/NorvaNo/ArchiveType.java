package NorvaNo;

/**
 * The kinds of archive whose entries are listed and read like the files of a folder: zip, tar,
 * and gzip (one file; a .tar.gz or .tgz holds a tar).
 */
public enum ArchiveType {
    /**
     * detectType returns UNKNOWN for null and for any name without an archive suffix.
     */
    UNKNOWN, ZIP, TAR, GZIP
}
