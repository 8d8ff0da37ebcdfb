/*
 * Callback contract for handling SFTP-style file requests, with one method per operation. Every
 * operation except attachWriter reports back through an int[] status array that the implementation
 * can write into, and onReadFile alone also returns an int.
 */
package NorvaNo;

interface ArrayCallbacks {
    void onOpenFile(String path, boolean flag, int mode, SftpFileAttributes attributes, int[] status);

    void onMakeDirectory(String path, boolean flag, SftpFileAttributes attributes, int[] status);

    void onSetAttributes(String path, SftpFileAttributes attributes, int[] status);

    void onRemoveFile(String path, int[] status);

    void onListDirectory(String path, String[] entries, int[] status);

    void onQueryPath(String path, int type, int flags, SftpFileAttributes attributes, String[] names, int[] status);

    void onRemoveDirectory(String path, int[] status);

    int onReadFile(String path, long offset, int length, byte[] buffer, int[] status);

    void onWriteFile(String path, byte[] data, long offset, int[] status);

    void onRenameFile(String path, String newPath, int flags, int[] status);

    void onCloseFile(String path, int[] status);

    void attachWriter(ProtoWriter protoWriter, boolean enabled);
}
