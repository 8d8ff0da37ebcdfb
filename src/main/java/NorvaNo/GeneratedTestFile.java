package NorvaNo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rssbus.RSBException;

/**
 * Records the response bodies of requests into a file (the __genhttptestfile input), so that a
 * later run can replay them with __httptestfile instead of calling the server. The stream
 * directory, when given, is where the file goes; the parameter "append" adds each response to
 * the file instead of replacing it.
 */
public class GeneratedTestFile {
    private final File file;
    private final boolean append;

    private GeneratedTestFile(File file, boolean append) {
        this.file = file;
        this.append = append;
    }

    public static GeneratedTestFile create(String fileName, String streamDir, String params) throws RSBException {
        // With a stream directory only the last part of the file name is kept: "out/a.txt" with
        // directory "d" becomes "d/a.txt".
        File f = StringUtil.isNullOrEmpty(streamDir) ? new File(fileName) : new File(streamDir, new File(fileName).getName());
        // "append" may appear anywhere in the parameters, in any case.
        boolean append = params != null && params.toLowerCase().contains("append");
        return new GeneratedTestFile(f, append);
    }

    /** A stream that reads the response body and writes what it reads into the file. */
    InputStream record(InputStream body) throws RSBException {
        final OutputStream out;
        try {
            // The file is opened here, before any byte is read. Without append it is emptied now.
            out = new FileOutputStream(file, append);
        } catch (IOException e) {
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.HTTP, "Unable to create the HTTP test file " + file + ": " + e.getMessage()));
        }
        return new FilterInputStream(body) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                // End of stream (-1) writes nothing.
                if (b >= 0) {
                    out.write(b);
                }
                return b;
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                int n = super.read(buf, off, len);
                // A read of 0 bytes or end of stream writes nothing.
                if (n > 0) {
                    out.write(buf, off, n);
                }
                return n;
            }

            @Override
            public void close() throws IOException {
                try {
                    // The file is closed even when closing the body throws.
                    super.close();
                } finally {
                    out.close();
                }
            }
        };
    }
}
