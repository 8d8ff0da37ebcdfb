/*
 * Writes data from the context inputs to a file through the registered file service, decoding it
 * as base64, hex or text in a named charset. It then sets the path and the current time as outputs
 * and pushes a log item. info returns the operation's inputs and outputs as an XML description.
 */
package NorvaNo;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBFileService;
import rssbus.RSBOperation;
import rssbus.RSBUtils;

public class WriteFileOperation implements RSBOperation{

	public WriteFileOperation() {}

	@Override
	public String info() {
		return  "<rsb:info desc='Write encoded data to a file.'>" +
				"<ns prefix='file' name='http://www.rssbus.com/ns?FileOps/2.0'/>" +
				"<input name=force desc='If force is set to true, the operation will create missing directories.' "
				+ "values='true,false' def='true'/>" +
				"<input name=file desc='The name of the file.' required=true/>" +
				"<input name=data desc='The data to be written to the file.' required=true/>" +
				"<input name=mode desc='The mode of writing.' values='truncate,append' default='truncate'/>" +
				"<input name=encoding desc='The encoding of the file. If none is specified the default encoding of the platform is used.' def='UTF-8'/>" +
				"<output name=file desc='The full path of the file written to.'/>" +
				"<output name=cdate desc='The modified date of the file.'/>" +
				"</rsb:info>";
	}

	@Override
	public void exec(RSBContext context) throws RSBException {
		
		// The registered service must be a SchemeFileService, or this cast throws
		// ClassCastException.
		RSBFileService service = (SchemeFileService) context.getService("file.service");
		String file = context.getInput("file");
		try {
			file = FileHelper.resolvePath(context.mapPath(file), "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw ExceptionHelper.asRsbExceptionDefault((Throwable) e);
		}
		
		String name = null;
		try {
			name = service.getFileName(file);
		} catch (IOException e1) {
			throw ExceptionHelper.asRsbExceptionDefault((Throwable) e1);
		}

		// Only exact lowercase values count: "truncate" sets truncate and "append" sets append,
		// while a missing or other value such as "Append" leaves both false.
		boolean truncate = false;
		String mode = context.getInput("mode");
		if (mode == null) {
			mode = "";
		}
		if (mode.equals("truncate")) {
			truncate = true;
		}
		boolean append = mode.equals("append");
		
		boolean force = RSBUtils.getAsBool(context.getInput("force"));
		String data = context.getInput("data");
		// The encoding input must be present here. Upper-casing gives one form for the BASE64/HEX
		// checks and the charset lookup.
		String enc = context.getInput("encoding").toUpperCase();
		
		// Open mode is built up, e.g. append with force gives "w+f" and truncate without force
		// gives "w".
		String pm = "w";
		if (append) {
			pm += "+";
		}
		if (force) {
			pm += "f";
		}
				
		// The name is checked before any decoding or writing, so an empty name or "." never
		// reaches openWrite.
		if (name == null || name.equals("") || name.equals(".")) {
			FileHelper.fail("The file name specified \""+name+"\" is not a valid file name.");
		}
		
		try {
			byte raw[] = null;
			
			if (StringUtil.textEquals(enc, "BASE64")) {
				raw = StringUtil.decodeBase64(data);
			} else
			if (StringUtil.textEquals(enc, "HEX")) {
				// An optional 0x or 0X prefix is stripped before the hex digits are decoded as
				// ASCII.
				if (data.startsWith("0x") || data.startsWith("0X")) {
					raw = StringUtil.decodeHex(StringUtil.getBytes(data.substring(2), "US-ASCII"));
				} else {
					raw = StringUtil.decodeHex(StringUtil.getBytes(data, "US-ASCII"));
				}
			} else {
				// Any other value is used as a charset name; an unknown one throws
				// UnsupportedEncodingException, an IOException handled below.
				raw = data.getBytes(enc);
			}
			
			OutputStream os = service.openWrite(file, pm, truncate);
			os.write(raw);
			os.close();

		} catch (IOException e) {	
			FileHelper.fail(e, "Unable to write data to \""+file+"\". Error: "+FileHelper.describe(e)+".");
		}
	    
		context.setOutput("file", file);
		// cdate is the current time from FileHelper.now, taken after the write, not read from the
		// file.
		context.setOutput("cdate", FileHelper.now());	    
		context.pushItem("File write.","File \""+file+"\" was created on "+FileHelper.now()+".");
	}
}
