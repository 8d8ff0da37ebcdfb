/*
 * Routes each file operation to a service chosen from the scheme of the path's URI. http and https
 * go to an HTTP service, file goes to a wrapper around the context builder, and plain or
 * unparsable paths go to the wrapped file system service. A new service is resolved on every call.
 * Two-path operations such as move and copy pick the service from the first path only.
 */
package NorvaNo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import rssbus.RSBException;
import rssbus.RSBFileService;

public class SchemeFileService implements ExtendedFileService {
    private ContextBuilder resolver;

    public SchemeFileService(ContextBuilder resolver) {
        this.resolver = resolver;
    }

    @Override
    public InputStream open(String schemePath, String binaryColumn, boolean ext) throws IOException, RSBException {
        return resolveService(schemePath).open(schemePath, binaryColumn, ext);
    }

    @Override
    public OutputStream openWrite(String schemePath, String binaryColumn, boolean ext) throws IOException, RSBException {
        return resolveService(schemePath).openWrite(schemePath, binaryColumn, ext);
    }

    @Override
    public void move(String schemePath1, String schemePath2) throws IOException, RSBException {
        resolveService(schemePath1).move(schemePath1, schemePath2);
    }

    @Override
    public void delete(String schemePath) throws IOException, RSBException {
        resolveService(schemePath).delete(schemePath);
    }

    @Override
    public void copy(String schemePath1, String schemePath2) throws IOException, RSBException {
        ((ExtendedFileService) resolveService(schemePath1)).copy(schemePath1, schemePath2);
    }

    @Override
    public void createDir(String path) throws IOException, RSBException {
        resolveService(path).createDir(path);
    }

    @Override
    public String getFileName(String path) throws IOException, RSBException {
        return resolveService(path).getFileName(path);
    }

    @Override
    public long getLastModified(String path) throws IOException, RSBException {
        return resolveService(path).getLastModified(path);
    }

    private RSBFileService resolveService(String schemePath) throws rssbus.RSBException {
        RSBFileService service = null;
        //URI.create() doesn't accept backslashes
        schemePath = schemePath.replace('\\', '/');
        URI uri;
        try {
            //attempts made to input URI that doesn't conform to RFC 2396 (i.e. connection string)
            //will throw unchechked illegal argument exception.
            uri = URI.create(schemePath);
        } catch (Exception e) {//to be safe, we'll assume it's a file system path.
            // Text that does not parse as a URI, such as a connection string, is handled as a file
            // system path.
            return FileServiceUtil.wrap(this.resolver);
        }

        if (uri.getScheme() != null && (uri.getScheme().equals("http") || uri.getScheme().equals("https"))) {
            return new HttpFileService();
        } else if (uri.getScheme() != null && uri.getScheme().equals("file")) {
            return new PlanWrapper(this.resolver);
        } else if (uri.isAbsolute() && uri.getScheme().length() > 1) {
            throw new rssbus.RSBException("file_service", "The URI scheme " + uri.getScheme() + " is not supported by file service.");
        } else return FileServiceUtil.wrap(this.resolver);

    }

    @Override
    public FileEntry[] list(String schemePath, String filter, String recursive) throws IOException, RSBException {
        // copy, list, exists, resolvePath and getPath need the extended interface, so the resolved
        // service is cast to it.
        return ((ExtendedFileService) resolveService(schemePath)).list(schemePath, filter, recursive);
    }

    @Override
    public boolean exists(String path, String schemePath) throws IOException, RSBException {
        return ((ExtendedFileService) resolveService(path)).exists(path, schemePath);
    }

    @Override
    public String resolvePath(String path, String schemePath) throws IOException, RSBException {
        return ((ExtendedFileService) resolveService(path)).resolvePath(path, schemePath);
    }

    @Override
    public String getPath(String path) throws IOException, RSBException {
        return ((ExtendedFileService) resolveService(path)).getPath(path);
    }

}
