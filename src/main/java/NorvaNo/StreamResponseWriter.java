/*
 * A data writer component that forwards written bytes to the base class's writeTo, using its
 * output target and mode. It exposes writetoprogressevent and MergeExtractedData as get/set
 * properties and resolves base and directory paths. Any open stream handle is closed whenever new
 * string data or a new input stream is supplied.
 */
package NorvaNo;

import java.io.InputStream;
import java.util.Arrays;

public class StreamResponseWriter extends ComponentBase implements DataWriter {
   private int pending = 0;
   private boolean closed = false;
   private boolean mergeExtractedData = false;
   private String basePath = "";
   private String directoryPath = "";
   private InputStream inputStream = null;
   private StreamHandle stream = null;
   private byte[] defaultBuffer = StreamResponseWriter.DEFAULT_BYTES;
   private int mode = 0;

   public StreamResponseWriter(Object owner, Object context) {
      super(context);
      if (owner instanceof ComponentOwner) {
         this.owner = (ComponentOwner)owner;
      }

   }

   public void setMode(int val) {
      this.mode = val;
   }

   @Override
   protected String getProperty(PropertyRequest request) throws ZlibFormatException {
      // A get returns the boolean as text, such as "true"; a set stores the value and returns an
      // empty string.
      if (request.is("writetoprogressevent")) {
         if (request.isGet()) {
            return super.isWriteToProgressEvent() + "";
         } else {
            setWriteToProgressEvent(request.getBoolean());
            return "";
         }
      } else if (request.is("MergeExtractedData")) {
         if (request.isGet()) {
            return this.mergeExtractedData + "";
         } else {
            this.mergeExtractedData = request.getBoolean();
            return "";
         }
      } else {
         // Property names not handled here are passed to the base class.
         return super.getProperty(request);
      }
   }

   public void setBasePath(String val) throws ZlibFormatException {
      if (state == 2) {
         fail(125, "Component is busy.");
      }
      this.basePath = resolvePath(val);
   }

   @Override
   public void setData(String val) throws ZlibFormatException {
      super.setData(val);
      this.closeStream();
   }

   @Override
   public void setInputStream(InputStream val) {
      this.input = val;
      this.closeStream();
   }

   public void setDirectoryPath(String val) throws ZlibFormatException {
      this.directoryPath = resolvePath(val);
      // A separator is appended only when the raw value is non-empty and does not end in / or \.
      // The check reads the raw value, not the resolved path.
      if (!val.equals("") && !this.endsWithSeparator(val)) {
         this.directoryPath = this.directoryPath + super.separator;
      }

   }

   @Override
   protected void closeStream() {
      // stream is cleared in the finally block, so a failed close still drops the handle. The
      // failure is rethrown wrapped in ZlibFormatException.
      if (this.stream != null) {
         try {
            this.stream.close();
         } catch (Exception e) {
            throw new ZlibFormatException(e);
         } finally {
            this.stream = null;
         }
      }

   }

   @Override
   public void write(byte[] data, int offset, int length) {
      // writeTo takes no offset, so a slice that does not begin at the array start is copied
      // first.
      byte[] slice = offset == 0 || length <= 0 ? data : Arrays.copyOfRange(data, offset, offset + length);
      super.writeTo(slice, length, super.outputTarget, super.outputMode);
   }

   /**
    * Both forward and back slashes count as separators, and an empty path never does.
    */
   private boolean endsWithSeparator(String path) {
      if (path.length() == 0) {
         return false;
      } else {
         char last = path.charAt(path.length() - 1);
         return last == '/' || last == '\\';
      }
   }
}
