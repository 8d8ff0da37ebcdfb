/*
 * Operation that reads a file from the file service and sets its content as the data output, then
 * pushes one item naming the file. The content is returned as base64 text, as hex text, or decoded
 * with the given charset, which defaults to UTF-8.
 */
package NorvaNo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBFileService;
import rssbus.RSBOperation;

public class ReadFileOperation implements RSBOperation {
  public String info ()
  {
    return "<rsb:info desc='Reads a text file and pushes the data out.'>"
    + "<ns prefix='file' name='http://www.rssbus.com/ns?FileOps/2.0'/>"

    + "<input name=file desc='The name of the file to read.' required=true/>"
    + "<input name=encoding desc='The encoding of the file.' default='UTF-8' />"

    + "<output name=data desc='The file data.'/>"

    + "</rsb:info>";
  }

  
  public void exec (RSBContext rsbContext) throws RSBException
  {
    String data = "";
    String name = "";
    // The service must be a SchemeFileService or the cast fails.
    RSBFileService service = ((SchemeFileService) rsbContext.getService("file.service"));

    String file = null;
    try {
      // The mapped input path is resolved with UTF-8 before it is used for the name and the read.
      file = FileHelper.resolvePath( rsbContext.mapPath(rsbContext.getInput("file")),"utf-8");
    } catch (UnsupportedEncodingException e) {
      throw ExceptionHelper.asRsbExceptionDefault(e);
    }

    try
    {
      name = service.getFileName(file);
      byte[] rawData = StringUtil.readFile(rsbContext, file);
      // An empty encoding input falls back to utf-8; BASE64 and HEX are matched without regard to
      // case, and any other value is used as a charset name.
      String encoding = StringUtil.ifEmpty(rsbContext.getInput("encoding"), "utf-8");
      if (StringUtil.equalsIgnoreCase(encoding, "BASE64"))
        data = StringUtil.toBase64(rawData);
      else if (StringUtil.equalsIgnoreCase(encoding, "HEX"))
        data = StringUtil.asString(StringUtil.toHex(rawData, true));
      else
        data = StringUtil.decode(rawData, encoding);
      rsbContext.setOutput("data", data);
    }
    catch (IOException ioe)
    {
      throw ExceptionHelper.asRsbExceptionDefault(ioe);
    }
    // The item is pushed only after the output is set; a read failure throws before any item is
    // pushed.
    rsbContext.pushItem("File read.", "File data for " + name);
  }
}
