/*
 * Runs interactive console license activation. It prompts through the reader for name, email and
 * product key. Unless the key is TRIAL or matches an exempt code, it validates the key locally. It
 * then appends node id, build and user details to a license-server URL, downloads the response
 * into the license file (or into writer if set), and verifies it through LicenseManager. Failures
 * print a message and return instead of throwing. If verification fails, the written file is
 * deleted. setReader must be called before activate, because both the prompts and the final
 * keypress wait read from reader.
 */
package NorvaNo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class LicenseActivator
  extends LicenseManager
{
  /**
   * Supplies all console input, so it must be set before activate runs.
   */
  private BufferedReader reader = null;
  /**
   * When non-null, downloaded license text goes here instead of the license file.
   */
  private Writer writer = null;
  
  public void setReader(Reader input)
  {
    reader = new BufferedReader(input);
  }
  
  // The license file lives next to the jar (or class directory) that contains this class.
  public File getLicenseFile()
  {
    String classFile = LicenseActivator.class.getResource("/" + 
      LicenseActivator.class.getName().replace('.', '/') + ".class")
      .getFile();
    
    // Strips a "file:" prefix and cuts at "!", so
    // "file:/opt/lib/x.jar!/NorvaNo/LicenseActivator.class" yields "/opt/lib/x.jar", whose parent
    // "/opt/lib" holds the license file.
    int start = 0;
    if (classFile.startsWith("file:")) {
      start = 5;
    }
    int end = classFile.indexOf("!");
    String path = "";
    if (end > -1) {
      path = classFile.substring(start, end);
    } else {
      path = classFile.substring(start);
    }
    // Undoes URL escaping so that paths containing spaces, sent as %20, resolve on disk.
    path = URLDecoder.decode(path);
    path = new File(path).getParent();
    return new File(path, "cdata.jdbc.rest.lic");
  }
  
  public void activate()
  {
    try
    {
      File licenseFile;
      try
      {
        licenseFile = getLicenseFile();
      }
      catch (Exception e)
      {
        // Without a location for the license file, activation stops before any prompting.
        System.out.println(ExceptionHelper.format("Could not find {0}.jdbc.{1}.jar.", new Object[] { "Acme", "rest" }));
        return;
      }
      String productCode = "DWRMV";
      String exemptCode1 = "SURBV";
      String exemptCode2 = "SURPV";
      String exemptCode3 = "SUREV";
      // productCode goes into the query string and also seeds the validation key below.
      String url = LicenseManager.getServerUrl("https://license.vendor.example/lic/") + "?prod=" + productCode;
      String nodeId = "";
      try
      {
        nodeId = LicenseManager.getNodeId();
        url = url + encodeParam("nodeid", nodeId);
        url = url + encodeParam("bld", "9539");
        
        System.out.println("Please enter your name and email address:");
        String name = prompt("Name");
        String email = prompt("Email Address");
        
        System.out.println();
        System.out.println("Please enter your Product Key:");
        System.out.println("  (you may use \"TRIAL\" as the product key to activate a trial license)");
        String productKey = prompt("Product Key");
        // Keys longer than 60 characters are cut to their first 60.
        if (productKey.length() > 60) {
          productKey = productKey.substring(0, 60);
        }
        url = url + encodeParam("name", name);
        url = url + encodeParam("email", email);
        // TRIAL, matched case-insensitively, requests a trial and skips all local key checks.
        if (productKey.equalsIgnoreCase("TRIAL"))
        {
          url = url + encodeParam("a", "itrial");
        }
        else
        {
          url = url + encodeParam("sno", productKey);
          
          // Starts as a single zero byte, so the X-key branch below is always eligible when the
          // key begins with 'X'.
          byte[] keyTail = (new StringBuilder()).append(
            "").append("\000").toString().getBytes();
          byte[] validationKey = "Mwreistnp7p4asru\000"
            .getBytes();
          // Scrambles the validation key in place using the third and fifth characters of
          // productCode.
          mixKey(validationKey, (byte)productCode.charAt(2), (byte)productCode.charAt(4));
          
          byte[] keyBytes = (productKey + "\000").getBytes();
          // The key gets a trailing NUL before the in-place transform. The exempt codes below get
          // the same transform so that they can be compared in the same form.
          transformBytes(keyBytes, 0);
          String decodedKey = new String(keyBytes);
          
          byte[] exemptBytes1 = (exemptCode1 + "\000").getBytes();
          transformBytes(exemptBytes1, 0);
          String exempt1 = new String(exemptBytes1).trim();
          
          byte[] exemptBytes2 = (exemptCode2 + "\000").getBytes();
          transformBytes(exemptBytes2, 0);
          String exempt2 = new String(exemptBytes2).trim();
          
          byte[] exemptBytes3 = (exemptCode3 + "\000").getBytes();
          transformBytes(exemptBytes3, 0);
          String exempt3 = new String(exemptBytes3).trim();
          // Keys starting with 'X' carry a 6-byte tail that is split off before validation.
          if ((keyTail[0] == 0) && (keyBytes[0] == 88))
          {
            // The minimum of 25 bytes counts the appended NUL.
            if (keyBytes.length < 25) {
              throw ExceptionHelper.sourceException("LicenseException", 
                "You must enter a valid Product Key in order to continue.", new Object[0]);
            }
            // Seven bytes, of which the copy fills six and leaves the last as a zero terminator.
            keyTail = new byte[7];
            
            int trailingZeros = 0;
            // Counts trailing zero bytes so that the 6-byte tail is taken from just before them.
            for (int k = keyBytes.length - 1; k >= 0; k--)
            {
              if (keyBytes[k] == 0) {
                trailingZeros++;
              } else {
                break;
              }
            }
            int length = keyBytes.length;
            System.arraycopy(keyBytes, length - trailingZeros - 6, keyTail, 0, 6);
            
            // Worked case: 26 bytes with one trailing zero puts the tail at indices 19 to 24. The
            // trimmed key is then 19 bytes, holding bytes 1 to 18 (the leading 'X' dropped) and a
            // final zero.
            byte[] trimmedKey = new byte[length - trailingZeros - 6];
            trimmedKey[(length - trailingZeros - 6 - 1)] = 0;
            System.arraycopy(keyBytes, 1, trimmedKey, 0, length - trailingZeros - 6 - 1);
            keyBytes = trimmedKey;
            // Drops the leading 'X' from the string form as well, for the exempt-code search.
            if (decodedKey.length() >= 1) {
              decodedKey = decodedKey.substring(1);
            }
          }
          // A key containing any of the three transformed exempt codes skips validateProductKey.
          int exempt = 0;
          if ((decodedKey.indexOf(exempt1) > -1) || (decodedKey.indexOf(exempt2) > -1) || 
            (decodedKey.indexOf(exempt3) > -1))
          {
            exempt = 1;
          }
          if (exempt == 0)
          {
            // A nonzero result is reported as a letter, 'A' plus the result, so 2 shows as 'C'
            // together with the node id.
            int result = validateProductKey(keyBytes, new byte[0], keyTail, validationKey);
            if (result != 0) {
              throw ExceptionHelper.sourceException("LicenseException", "Invalid product key [code: {0} nodeid: {1}].", new Object[] {
                Character.valueOf((char)(65 + result)), nodeId });
            }
          }
          // Reached only after the key passes or is exempt, and marks the request as setting a
          // purchased key.
          url = url + encodeParam("a", "xset");
        }
      }
      catch (Exception e)
      {
        System.out.println(ExceptionHelper.format("Error validating user input: {0}", new Object[] { e.getMessage() }));
        System.out.println(ExceptionHelper.format("Contact {0} for further help.", new Object[] { "support@acme.example" }));
        return;
      }
      BufferedReader in = null;
      PrintWriter out = null;
      try
      {
        System.out.println();
        System.out.println("Downloading license data...");
        
        // setup=true is the last parameter added. Before this, url holds the full query that is
        // printed for manual activation if the download fails.
        URL licenseUrl = new URL(url + encodeParam("setup", "true"));
        
        in = new BufferedReader(new InputStreamReader(licenseUrl.openStream()));
        if (writer != null) {
          out = new PrintWriter(writer);
        } else {
          // FileWriter replaces any existing license file.
          out = new PrintWriter(new FileWriter(licenseFile));
        }
        String line = null;
        StringBuffer response = new StringBuffer();
        // Each line is written out as received and also collected, with a CRLF before it, for the
        // check below.
        while ((line = in.readLine()) != null)
        {
          out.println(line);
          response.append("\r\n").append(line);
        }
        System.out.println("Verifying license data...");
        // Anything other than license data holds a manual activation URL followed by an error message.
        if ((response.length() > 0) && (response.indexOf("REGEDIT4") == -1))
        {
          // Skips leading whitespace. The first line becomes url, so the catch below prints it as
          // the manual activation address.
          int start = 0;
          char ch = response.charAt(start);
          while ((ch == '\r') || (ch == '\n') || (ch == '\t') || (ch == ' '))
          {
            start++;
            ch = response.charAt(start);
          }
          int end = start;
          while ((ch != '\r') && (ch != '\n'))
          {
            end++;
            ch = response.charAt(end);
          }
          url = response.substring(start, end);
          while ((ch == '\r') || (ch == '\n'))
          {
            end++;
            ch = response.charAt(end);
          }
          // The rest of the response after the line breaks becomes the error message, which the
          // catch below prints.
          String message = response.substring(end);
          throw new Exception(message);
        }
      }
      catch (Exception e)
      {
        String errorMessage = "Error downloading license: {0}";
        String manualMessage = "\r\nPlease try to activate manually by going to:";
        String contactMessage = "Contact {0} for further help.";
        System.out.println(ExceptionHelper.format(errorMessage, new Object[] {
          e.getMessage() }));
        System.out.println(ExceptionHelper.format(manualMessage));
        System.out.println(url);
        System.out.println(ExceptionHelper.format(contactMessage, new Object[] {
          "support@acme.example" }));
        return;
      }
      finally
      {
        // The reader and writer are closed on every path, and flush makes sure the license text
        // reaches the file before verification reads it.
        if (in != null) {
          try
          {
            in.close();
          }
          catch (IOException e) {}
        }
        if (out != null)
        {
          out.flush();
          out.close();
        }
      }
      // checkLicense reports its failure code through this one-element array.
      int[] errorCode = new int[1];
      try
      {
        LicenseManager.initializeLicense();
        checkLicense(0, null, errorCode, new String[1], false, false, new int[1]);
        
        System.out.println(ExceptionHelper.format("License installation succeeded."));
      }
      catch (Exception e)
      {
        // The code letter is 'A' plus the reported code, so 0 gives 'A'.
        char code = (char)(65 + errorCode[0]);
        String failedMessage = "License verification failed [code: {0}]. Please try again.";
        String contactMessage = "Contact {0} for further help.";
        System.out.println(ExceptionHelper.format(failedMessage, new Object[] { Character.valueOf(code) }));
        System.out.println(ExceptionHelper.format(contactMessage, new Object[] { "support@acme.example" }));
        // Removes the license file that failed verification.
        if (licenseFile.exists()) {
          licenseFile.delete();
        }
        return;
      }
    }
    finally
    {
      // Runs on every path, including early returns, and waits for one character from reader.
      try
      {
        System.out.println();
        System.out.println("Press any key to exit...");
        reader.read();
      }
      catch (IOException e) {}
    }
  }
  
  private String prompt(String label)
    throws IOException
  {
    System.out.print(label + ": ");
    // Returns null at end of input. A null value then fails in the later string calls and is
    // reported by the input-error handler.
    return reader.readLine();
  }
  
  private String encodeParam(String name, String value)
    throws IOException
  {
    // UTF-8 form encoding, so ("name", "A B") becomes "&name=A+B".
    return "&" + name + "=" + URLEncoder.encode(value, "UTF-8");
  }
}
