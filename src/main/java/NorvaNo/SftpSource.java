/*
 * Reads files and folder listings from an SFTP server through the Result2 operations. A lazily
 * opened SshClient, cached in the client field, carries the SFTP packets. send frames each packet
 * with its length word, receive reads one frame back, and call numbers each request from nextId
 * and waits for its reply before the next is sent, so only one request is in flight at a time.
 * getItemType, download and listChildren each connect first, then stat, open-and-read or
 * open-and-readdir a path taken from the entry, and any handle they open is closed in a finally
 * block. The version the server answers at startup decides how attribute and name records are
 * parsed, and close drops the session so the next call reconnects.
 */
package NorvaNo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import rssbus.RSBException;

/**
 * An SFTP server (sftp://host:port/path) as a {@link Result2}: an {@link SshClient} signs in as
 * SSHUser (else User) with SSHPassword (else Password), or with the SSHClientCert key when
 * SSHAuthMode is Public_Key, and speaks SFTP version 3 on its channel (stat,
 * directory listing, file read). Paths are taken from the login folder; the host key is checked
 * against SSHServerFingerprint when given.
 */
public class SftpSource implements Result2 {
    /**
     * SFTP packet type codes as the protocol numbers them; FX_EOF and FX_NO_SUCH_FILE are the two
     * status codes the code acts on.
     */
    private static final int SSH_FXP_INIT = 1, SSH_FXP_VERSION = 2, SSH_FXP_OPEN = 3, SSH_FXP_CLOSE = 4, SSH_FXP_READ = 5,
            SSH_FXP_OPENDIR = 11, SSH_FXP_READDIR = 12, SSH_FXP_STAT = 17, SSH_FXP_STATUS = 101, SSH_FXP_HANDLE = 102,
            SSH_FXP_DATA = 103, SSH_FXP_NAME = 104, SSH_FXP_ATTRS = 105;
    private static final int FX_EOF = 1, FX_NO_SUCH_FILE = 2;
    /**
     * Each SSH_FXP_READ asks for at most this many bytes; the server may return fewer, and
     * download advances by what it gets.
     */
    private static final int CHUNK = 32768;

    private final QueryExecutor2 context;
    private final ExecuteRequest request;
    /**
     * Set while the SFTP subsystem is being started, and reset to null on a failed connect or on
     * close so client() opens a new session next time.
     */
    private SshClient client;
    /**
     * The protocol version from the server's SSH_FXP_VERSION reply; it selects the attribute
     * layout and whether listed names carry a long form.
     */
    private int version;
    /**
     * Request ids start at 1 and grow by one per call; the ids in replies are read past, not
     * matched.
     */
    private int nextId = 1;
    /**
     * Volatile because cancel may run on another thread while download loops on it.
     */
    private volatile boolean cancelled;

    public SftpSource(QueryExecutor2 context, ExecuteRequest request) {
        this.context = context;
        this.request = request;
    }

    /**
     * A setting from the query's attributes takes precedence over the connection setting of the
     * same name.
     */
    private String setting(String name) throws RSBException {
        return StringUtil.firstNonEmpty(context.getAttr(name), context.getConnectionSetting(name));
    }

    /**
     * Connects once per instance. It is synchronized so concurrent callers share one session, and
     * it returns the cached client or else connects, signs in, starts the sftp subsystem and
     * trades SSH_FXP_INIT for SSH_FXP_VERSION.
     */
    private synchronized SshClient client() throws RSBException {
        if (client != null) {
            return client;
        }
        // Spaces are escaped because URI.create refuses them; without a port in the URI the SSH
        // default 22 is used.
        URI uri = URI.create(context.getUri().replace(" ", "%20"));
        String host = uri.getHost();
        int port = uri.getPort() > 0 ? uri.getPort() : 22;
        String user = StringUtil.firstNonEmpty(setting("SSHUser"), setting("User"));
        String password = StringUtil.firstNonEmpty(setting("SSHPassword"), setting("Password"));
        // Fails before any network work when no user name is set.
        if (StringUtil.isNullOrEmpty(user)) {
            throw ExceptionHelper.create("The SSHUser (or User) connection property is required for connecting to SFTP.");
        }
        // The key is loaded only when SSHAuthMode is Public_Key, compared ignoring case; otherwise
        // password sign-in is used.
        java.security.PrivateKey key = "Public_Key".equalsIgnoreCase(setting("SSHAuthMode")) ? clientKey() : null;
        SshClient c = new SshClient();
        try {
            // Timeout falls back to 60, and the SSHServerFingerprint value is passed along for the
            // host key check.
            c.connect(host, port, StringUtil.parseInt(setting("Timeout"), 60), setting("SSHServerFingerprint"));
            context.getConnection().log(3, LogCategory.STORAGE, "SFTP " + host + ":" + port + " host key " + c.getHostKeyFingerprint());
            if (key != null) {
                c.authenticatePublicKey(user, key);
            } else {
                c.authenticatePassword(user, password);
            }
            c.startSubsystem("sftp");
            ProtoWriter init = new ProtoWriter();
            init.writeByte(SSH_FXP_INIT);
            init.writeInt(3);
            // The field must be set before send and receive, which write and read through it; the
            // catch clears it again so a failed start leaves no half-open session cached.
            client = c;
            send(init);
            ProtoWriter reply = receive();
            if (reply.readByte() != SSH_FXP_VERSION) {
                throw new IOException("The server did not start SFTP.");
            }
            // The server's version is kept even when it differs from the 3 requested, and later
            // parsing follows it.
            version = reply.readInt();
            return c;
        } catch (IOException e) {
            c.close();
            client = null;
            throw ExceptionHelper.wrapException(e, new ErrorDetail(ErrorCategory.DATA_SOURCE,
                    "Unable to connect to the SFTP server " + host + ":" + port + ": " + StringUtil.getErrorMessage(e)));
        }
    }

    // The private key of SSHClientCert (of the SSHClientCertType store, PEMKEY_FILE when not set).
    private java.security.PrivateKey clientKey() throws RSBException {
        int type = StringUtil.certStoreTypeCode(StringUtil.defaultIfEmpty(setting("SSHClientCertType"), "PEMKEY_FILE"));
        try {
            return CertificateStore.readKey(type, setting("SSHClientCert"), setting("SSHClientCertPassword"), setting("SSHClientCertSubject"));
        } catch (Exception e) {
            throw ExceptionHelper.create("Unable to load the SSHClientCert key: {0}", StringUtil.getErrorMessage(e));
        }
    }

    /**
     * Frames a packet as its length word followed by the body, the framing that receive undoes.
     */
    private void send(ProtoWriter packet) throws IOException {
        byte[] body = packet.toByteArray();
        ProtoWriter framed = new ProtoWriter();
        framed.writeInt(body.length);
        framed.writeBytes(body);
        client.send(framed.toByteArray());
    }

    private ProtoWriter receive() throws IOException {
        byte[] len = client.receive(4);
        // Rebuilds the big-endian length: bytes 00 00 01 2C give 300, so the next 300 bytes are
        // the packet, type byte first.
        int n = ((len[0] & 0xFF) << 24) | ((len[1] & 0xFF) << 16) | ((len[2] & 0xFF) << 8) | (len[3] & 0xFF);
        return new ProtoWriter(client.receive(n));
    }

    // A request with an id: type, id, then the fields; the reply to it is read.
    private ProtoWriter call(int type, ProtoWriter fields) throws IOException {
        // Each reply is taken as the answer to this request, which holds because requests are sent
        // one at a time and awaited.
        int id = nextId++;
        ProtoWriter p = new ProtoWriter();
        p.writeByte(type);
        p.writeInt(id);
        p.writeBytes(fields.toByteArray());
        send(p);
        ProtoWriter reply = receive();
        return reply;
    }

    /**
     * An empty trimmed path becomes ".", the login folder, so the root entry maps to the session's
     * starting directory.
     */
    private static String path(FileEntry entry) {
        String p = CloudUriHelper.trimPath(entry.getPath());
        return p.isEmpty() ? "." : p;
    }

    /**
     * The full location used in error messages: the URI's root joined to the relative path.
     */
    private String where(String path) {
        return ItemHelper.getRoot(context.getUri()) + path;
    }

    // The status of a reply that is not the one expected: an error naming the path.
    private RSBException status(ProtoWriter reply, int type, String path) {
        // Any reply type other than a status is reported as unexpected.
        if (type != SSH_FXP_STATUS) {
            return ExceptionHelper.create("Unexpected SFTP reply {0} for {1}.", type, where(path));
        }
        // Skips the request id; the message is read only if at least its four-byte length remains,
        // so a short status still yields an error.
        reply.readInt();
        int code = reply.readInt();
        String message = reply.remaining() >= 4 ? reply.readString() : "";
        // A missing path is reported through notFound rather than as a coded SFTP error.
        if (code == FX_NO_SUCH_FILE) {
            return ExceptionHelper.notFound(where(path), null);
        }
        return ExceptionHelper.create("SFTP error {0} for {1}: {2}", code, where(path), message);
    }

    /**
     * Only an SSH_FXP_ATTRS reply is accepted; its id is skipped and the attributes are parsed for
     * the negotiated version.
     */
    private SftpFileAttributes stat(String path) throws RSBException, IOException {
        ProtoWriter f = new ProtoWriter();
        f.writeString(path);
        ProtoWriter reply = call(SSH_FXP_STAT, f);
        int type = reply.readByte();
        if (type != SSH_FXP_ATTRS) {
            throw status(reply, type, path);
        }
        reply.readInt();
        return new SftpFileAttributes(reply, version);
    }

    /**
     * Sends an open-style request and returns the opaque handle from SSH_FXP_HANDLE, or throws the
     * reply's status as an error.
     */
    private byte[] handle(int type, ProtoWriter fields, String path) throws RSBException, IOException {
        ProtoWriter reply = call(type, fields);
        int t = reply.readByte();
        if (t != SSH_FXP_HANDLE) {
            throw status(reply, t, path);
        }
        reply.readInt();
        return SshClient.readBlob(reply);
    }

    private void closeHandle(byte[] handle) throws IOException {
        ProtoWriter f = new ProtoWriter();
        SshClient.writeBlob(f, handle);
        // The reply to the close is read but not examined.
        call(SSH_FXP_CLOSE, f);
    }

    @Override
    public EntryInfo getItemType(FileEntry entry) throws RSBException {
        // Called to connect first; the session is then used through the field.
        client();
        try {
            SftpFileAttributes attrs = stat(path(entry));
            return new EntryInfo(attrs.directory ? EntryInfo.EntryKind.DIRECTORY : EntryInfo.EntryKind.FILE, null);
        } catch (IOException e) {
            throw ExceptionHelper.asRsbExceptionDefault(e);
        }
    }

    @Override
    public void download(FileEntry entry) throws RSBException {
        client();
        String path = path(entry);
        try {
            ProtoWriter open = new ProtoWriter();
            open.writeString(path);
            // After the path come the open-flags and attribute-flags words that SSH_FXP_OPEN
            // carries in version 3.
            open.writeInt(1);
            open.writeInt(0);
            byte[] h = handle(SSH_FXP_OPEN, open, path);
            try {
                long offset = 0;
                // Reads sequential chunks until an EOF status; a cancel ends the loop without an
                // error, and the finally still closes the handle.
                while (!cancelled) {
                    ProtoWriter read = new ProtoWriter();
                    SshClient.writeBlob(read, h);
                    read.writeLong(offset);
                    read.writeInt(CHUNK);
                    ProtoWriter reply = call(SSH_FXP_READ, read);
                    int type = reply.readByte();
                    if (type == SSH_FXP_DATA) {
                        reply.readInt();
                        byte[] data = SshClient.readBlob(reply);
                        request.write(data, 0, data.length);
                        // The offset advances by the bytes actually returned: a 70000-byte file
                        // read in full chunks goes 0, 32768, 65536, then 70000, where the server
                        // answers EOF.
                        offset += data.length;
                        continue;
                    }
                    if (type == SSH_FXP_STATUS) {
                        ProtoWriter copy = reply;
                        copy.readInt();
                        if (copy.readInt() == FX_EOF) {
                            break;
                        }
                    }
                    // Any other status, and any other reply type, fails the download with a
                    // general read error.
                    throw ExceptionHelper.create("Unable to read {0} from the SFTP server.", where(path));
                }
            } finally {
                closeHandle(h);
            }
        } catch (IOException e) {
            throw ExceptionHelper.asRsbExceptionDefault(e);
        }
    }

    @Override
    public EntryCollector listChildren(FileEntry parent) throws RSBException {
        client();
        String path = path(parent);
        // Child paths are built relative to the login folder: listing "docs" gives
        // "docs/report.txt", while listing "." gives plain "report.txt".
        String prefix = path.equals(".") ? "" : path + "/";
        EntryCollector result = new EntryCollector();
        try {
            ProtoWriter open = new ProtoWriter();
            open.writeString(path);
            byte[] h = handle(SSH_FXP_OPENDIR, open, path);
            try {
                // Each SSH_FXP_READDIR returns a batch of names; the loop repeats until an EOF
                // status, and any other status fails the listing.
                while (true) {
                    ProtoWriter f = new ProtoWriter();
                    SshClient.writeBlob(f, h);
                    ProtoWriter reply = call(SSH_FXP_READDIR, f);
                    int type = reply.readByte();
                    if (type == SSH_FXP_STATUS) {
                        ProtoWriter copy = reply;
                        copy.readInt();
                        if (copy.readInt() == FX_EOF) {
                            break;
                        }
                        throw ExceptionHelper.create("Unable to list {0} on the SFTP server.", where(path));
                    }
                    if (type != SSH_FXP_NAME) {
                        throw status(reply, type, path);
                    }
                    reply.readInt();
                    int count = reply.readInt();
                    for (int i = 0; i < count; i++) {
                        String name = reply.readString();
                        // Below version 4 each name is followed by a long listing string, which is
                        // read and dropped to reach the attributes.
                        if (version < 4) {
                            reply.readString();
                        }
                        // Attributes are parsed before the dot entries are skipped, so the reader
                        // stays aligned on the next name.
                        SftpFileAttributes attrs = new SftpFileAttributes(reply, version);
                        if (name.equals(".") || name.equals("..")) {
                            continue;
                        }
                        // Directories get size -1 and are marked as not a file; files keep their
                        // size and modify time.
                        result.add(new FileEntry(parent.getFileSystem(), prefix + name, name, !attrs.directory,
                                attrs.directory ? -1 : attrs.size, attrs.modifyTime));
                    }
                }
            } finally {
                closeHandle(h);
            }
        } catch (IOException e) {
            throw ExceptionHelper.asRsbExceptionDefault(e);
        }
        return result;
    }

    @Override
    public void upload(FileEntry entry, InputStream input) throws RSBException {
        throw ExceptionHelper.create("Writing files to SFTP is not supported by this driver.");
    }

    @Override
    public void cancel() {
        // The flag stops download before its next chunk, and the cancel is also passed on to the
        // request.
        cancelled = true;
        request.cancel();
    }

    @Override
    public void close() {
        // Clearing the field lets a later operation reconnect through client().
        if (client != null) {
            client.close();
            client = null;
        }
    }
}
