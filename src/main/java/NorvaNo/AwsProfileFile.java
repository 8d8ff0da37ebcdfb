/*
 * Loads an INI-style credentials file into named profiles, keeping only known AWS keys renamed to
 * internal setting names. A credential_source of Ec2InstanceMetadata becomes UseEC2Roles=true.
 * Loading happens once, in the constructor, and getProfiles returns the live map.
 */
package NorvaNo;

import java.io.IOException;
import java.util.HashMap;

import rssbus.RSBException;

public class AwsProfileFile {

  /**
   * Maps file keys to setting names; any key not listed here is dropped, apart from the
   * credential_source case.
   */
  private static final HashMap<String, String> keyNames = new HashMap<>();
  private final HashMap<String, Profile> profiles = new HashMap<String, Profile>();
  private final String path;
  /**
   * Set at load time; if reading it fails, it keeps its earlier value, which is 0 on the first
   * load.
   */
  private long lastModified;

  static {
    keyNames.put("aws_access_key_id", "AccessKey");
    keyNames.put("aws_secret_access_key", "SecretKey");
    keyNames.put("aws_session_token", "SecurityToken");
    keyNames.put("role_arn", "RoleARN");
    keyNames.put("mfa_serial", "MfaSerialNumber");
  }


  public AwsProfileFile(String path) throws RSBException {
    this.path = path;
    load();
  }

  private void load() throws RSBException {
    if (!StringUtil.fileExists(path)) {
      // A missing file makes construction fail, so there is never an instance without a loaded
      // file.
      throw ExceptionHelper.newException(new ErrorDetail.Builder().message("Can't find configuration file in " + path).build());
    }
    IniFile iniFile = IniFile.open(path);
    try {
      lastModified = StringUtil.getLastModified(path);
    } catch (IOException ignored) {
    }
    for (String section : iniFile.getSections()) {
      // Sections with empty names are skipped, so they never become profiles.
      if (StringUtil.isEmpty(section))
        continue;
      Profile profile = new Profile();
      for (String key : iniFile.getKeys(section)) {
        if (keyNames.containsKey(key)) {
          profile.put(keyNames.get(key), iniFile.getValue(section, key));
        } else if ("credential_source".equals(key) && StringUtil.equalsIgnoreCase("Ec2InstanceMetadata", iniFile.getValue(section, key))) {
          profile.put("UseEC2Roles", "true");
        }
      }
      profiles.put(section, profile);
    }
  }

  public HashMap<String, Profile> getProfiles() {
    return profiles;
  }

  public static class Profile {
    private final HashMap<String, String> settings = new HashMap<>();

    public void put(String key, String value) {
      settings.put(key, value);
    }

    public String get(String key) {
      return settings.get(key);
    }
  }
}
