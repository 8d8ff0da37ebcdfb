package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Utility class that provides general helper functions for Storage folder procedures.
 */
public class StorageHelper {

  /**
   * Convenience for applying access policy argument.
   * 
   * @param context Current {@link RSBContext}.
   * @param policySetter Implementation that should apply the parsed policy value.
   * 
   * @throws RSBException
   */
  public static void applyAccessPolicy(RSBContext context, AccessPolicySetter policySetter) throws RSBException {
    // Matching ignores case. A missing or unknown policy maps to 0.
    String policy = StringUtil.valueOrDefault(context.getInput("AccessPolicy"), "").toLowerCase();

    if (policy.equals("publicread")) {
      policySetter.setPolicy(1);
    } else if (policy.equals("publicreadwrite")) {
      policySetter.setPolicy(2);
    } else if (policy.equals("authenticatedread")) {
      policySetter.setPolicy(3);
    } else if (policy.equals("bucketownerread")) {
      policySetter.setPolicy(4);
    } else if (policy.equals("bucketownerfullcontrol")) {
      policySetter.setPolicy(5);
    } else {
      policySetter.setPolicy(0);
    }
  }

  /**
   * Get the content type based on the given filename extension. Use the user-defined mime type mappings if
   * provided. Mapping should be expressed as a flat string: [EXT_MAP_1]=[MIME_TYPE_1], [EXT_MAP_2]=[MIME_TYPE_2]...
   * 
   * Extension Mask can be:
   * 
   * .txt => Only matches the specific .txt extension.
   * 
   * * or .* => Matches files of any extension.
   * 
   * This method makes it possible to use the file extension default mappings as-is and allow users to override only a
   * subset of them (say ".txt" etc.)
   * 
   * The mime type is taken from the text after the '=' sign. There are no restrictions placed on the
   * format of the mime type. Examples of valid mime types:
   * 
   * TEXT/CSV application/emf-svm
   * 
   * If nothing matches, "binary/octet-stream" is returned.
   * 
   * @param reqParamFileName Input filename.
   * @param mapString Type overrides. Defaults to built-in map if not provided.
   * 
   * @return String representing the content type of the file, per the given type mappings.
   */
  public static String getContentType(String reqParamFileName, String mapString) {
    // The extension is uppercased and includes the dot, so ".txt" and ".TXT" match alike.
    String extension = StringUtil.getExtension(reqParamFileName).toUpperCase();
    String result = "binary/octet-stream";

    if (extension.equals(".TXT")) {
      result = "text/plain";
    } else if (extension.equals(".HTM") || extension.equals(".HTML")) {
      result = "text/html";
    } else if (extension.equals(".GIF")) {
      result = "image/gif";
    } else if (extension.equals(".JPG") || extension.equals(".JPEG")) {
      result = "image/jpeg";
    } else if (extension.equals(".PNG")) {
      result = "image/png";
    } else if (extension.equals(".CSV")) {
      result = "text/csv";
    }

    // User mappings are applied after the built-ins and in order, so a later match, including "*",
    // overrides an earlier one. For example, ".txt=a,*=b" yields "b" for a .txt file.
    if (!StringUtil.isEmpty(mapString)) {
      String[] typeMappings = StringUtil.split(mapString, false, ",");

      for (String mapping : typeMappings) {
        // Values that contain extra '=' signs are cut at the second '=', because only parts[1] is
        // used.
        String[] parts = mapping.split("=");

        // Entries without '=' are skipped.
        if ((parts.length < 2)) {
          continue;
        }

        // A wildcard mask is compared case-sensitively, but an extension mask is uppercased before
        // it is compared.
        if (extension.equals(parts[0].toUpperCase()) || parts[0].equals("*") || parts[0].equals(".*")) {
          result = parts[1];
        }
      }
    }

    return result;
  }
}
