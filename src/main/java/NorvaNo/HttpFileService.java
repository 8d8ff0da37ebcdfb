/*
 * Maps file-service calls onto single HTTP requests to the URL itself: GET reads, PUT writes,
 * DELETE removes, and HEAD answers existence and modification time. Every call opens its own
 * connection, so no state is shared between calls. Moving, making folders and listing always
 * throw.
 */
package NorvaNo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import rssbus.RSBException;

/**
 * The file service of http and https URLs: files are read with GET and written with PUT; a
 * resource exists when HEAD answers 2xx.
 */
public class HttpFileService implements ExtendedFileService
{
  private static HttpURLConnection connect(String url, String method) throws IOException
  {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestMethod(method);
    c.setInstanceFollowRedirects(true);
    return c;
  }

  @Override
  public InputStream open(String path, String mode, boolean flag) throws IOException, RSBException
  {
    HttpURLConnection c = connect(path, "GET");
    int status = c.getResponseCode();
    // Any status outside 200-299 throws before the body is handed out; a 404, for example, gives
    // "GET <url> answered 404."
    if (status / 100 != 2) throw new RSBException("file_service", "GET " + path + " answered " + status + ".");
    return c.getInputStream();
  }

  @Override
  public OutputStream openWrite(String path, String mode, boolean flag) throws IOException, RSBException
  {
    final HttpURLConnection c = connect(path, "PUT");
    c.setDoOutput(true);
    final OutputStream body = c.getOutputStream();
    return new OutputStream()
    {
      public void write(int b) throws IOException
      {
        body.write(b);
      }

      public void write(byte[] b, int off, int len) throws IOException
      {
        body.write(b, off, len);
      }

      public void close() throws IOException
      {
        // The request body must be closed before the status is read, and a non-2xx answer to the
        // PUT surfaces only here, as an IOException from close.
        body.close();
        int status = c.getResponseCode();
        if (status / 100 != 2) throw new IOException("PUT " + path + " answered " + status + ".");
      }
    };
  }

  @Override
  public void delete(String path) throws IOException, RSBException
  {
    int status = connect(path, "DELETE").getResponseCode();
    if (status / 100 != 2) throw new RSBException("file_service", "DELETE " + path + " answered " + status + ".");
  }

  @Override
  public boolean exists(String path, String schemePath) throws IOException, RSBException
  {
    // A 404 or any other non-2xx status gives false instead of throwing.
    return connect(path, "HEAD").getResponseCode() / 100 == 2;
  }

  @Override
  public long getLastModified(String path) throws IOException, RSBException
  {
    // Read from the Last-Modified header of the HEAD response, which gives 0 when the server sends
    // none.
    return connect(path, "HEAD").getLastModified();
  }

  @Override
  public String getFileName(String path) throws IOException, RSBException
  {
    String p = new URL(path).getPath();
    int slash = p.lastIndexOf('/');
    return slash < 0 ? p : p.substring(slash + 1);
  }

  @Override
  public String resolvePath(String path, String schemePath) throws IOException, RSBException
  {
    return path;
  }

  @Override
  public String getPath(String path) throws IOException, RSBException
  {
    return path;
  }

  @Override
  public void move(String from, String to) throws IOException, RSBException
  {
    throw new RSBException("file_service", "Files cannot be moved over http.");
  }

  @Override
  public void copy(String from, String to) throws IOException, RSBException
  {
    // Resources close in reverse order, so the PUT stream closes first and its status check runs
    // before the GET stream closes.
    try (InputStream in = open(from, "r", false); OutputStream out = openWrite(to, "w", true))
    {
      in.transferTo(out);
    }
  }

  @Override
  public void createDir(String path) throws IOException, RSBException
  {
    throw new RSBException("file_service", "Folders cannot be made over http.");
  }

  @Override
  public FileEntry[] list(String path, String filter, String recursive) throws IOException, RSBException
  {
    throw new RSBException("file_service", "Folders cannot be listed over http.");
  }
}
