package NorvaNo;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

/**
 * coreInstallLicense, the op of SYS_ACTIVATELICENSE.RSB (ProductKey, FileLocation) and
 * SYS_INSTALLTRIALLICENSE.RSB (Name, Email, FileLocation): asks the licence server
 * ({@link LicenseManager#getServerUrl(String)}) for licence data, for the product key, or for a
 * trial when no key (or "TRIAL") is given. The server decides; what it answers is reported: licence
 * data is written to FileLocation and must then pass {@link #checkLicense}, any other answer
 * is the server's refusal (a manual activation address and a message) and fails the call with
 * that message.
 */
public class InstallLicenseOperation extends LicenseManager implements RSBOperation {
    private static final String DEFAULT_SERVER = "https://license.vendor.example/lic/";
    private static final String PRODUCT_CODE = "DWRMV";
    /** The file name used when FileLocation is a folder. */
    private static final String FILE_NAME = "rest.lic";

    private File licenseFile;

    @Override
    public String info() {
        return "";
    }

    @Override
    public File getLicenseFile() {
        return licenseFile;
    }

    @Override
    public void exec(RSBContext context) throws RSBException {
        String location = context.getInput("FileLocation");
        if (StringUtil.isNullOrEmpty(location)) {
            throw ExceptionHelper.invalidArgument("FileLocation must be specified: the location to store the license file.");
        }
        File file = new File(location);
        // An existing folder gets rest.lic inside it; any other path, existing or not, is used as
        // the file itself.
        licenseFile = file.isDirectory() ? new File(file, FILE_NAME) : file;

        String productKey = StringUtil.orDefault(context.getInput("ProductKey"), "").trim();
        // A trial is asked for when the key is empty or TRIAL in any case. Only then are Name and
        // Email required, though they are sent whenever given.
        boolean trial = productKey.isEmpty() || productKey.equalsIgnoreCase("TRIAL");
        String name = context.getInput("Name");
        String email = context.getInput("Email");
        if (trial && (StringUtil.isNullOrEmpty(name) || StringUtil.isNullOrEmpty(email))) {
            throw ExceptionHelper.invalidArgument("Name and Email must be specified to install a trial license.");
        }

        String url;
        try {
            // A failure to get the node id is reported before the server is asked.
            url = getServerUrl(DEFAULT_SERVER) + "?prod=" + PRODUCT_CODE + param("nodeid", getNodeId());
        } catch (Exception e) {
            throw ExceptionHelper.wrapWithMessage(e, "Unable to identify this machine: {0}", StringUtil.getMessage(e));
        }
        if (!StringUtil.isNullOrEmpty(name)) {
            url += param("name", name);
        }
        if (!StringUtil.isNullOrEmpty(email)) {
            url += param("email", email);
        }
        if (trial) {
            url += param("a", "itrial");
        } else {
            // at most 60 characters of a key are sent
            url += param("sno", productKey.length() > 60 ? productKey.substring(0, 60) : productKey) + param("a", "xset");
        }

        String response;
        try {
            // setup=true goes only on the request; the address handed to refusal as a manual
            // fallback lacks it.
            response = requestLicense(url + param("setup", "true"));
        } catch (IOException e) {
            throw ExceptionHelper.wrapWithMessage(e, "Unable to reach the license server: {0}", StringUtil.getMessage(e));
        }

        // Licence data is recognised only by containing "REGEDIT4"; any other answer, empty
        // included, is a refusal.
        if (response.indexOf("REGEDIT4") < 0) {
            throw refusal(response, url);
        }
        int[] errorCode = new int[1];
        String[] details = new String[1];
        try {
            // Files.write replaces a file already at that path.
            Files.write(licenseFile.toPath(), response.getBytes(StandardCharsets.UTF_8));
            initializeLicense();
            checkLicense(0, null, errorCode, details, false, false, new int[1]);
        } catch (Exception e) {
            // The rejected file is removed, and the licence is initialised again after the
            // removal.
            licenseFile.delete();
            initializeLicense();
            // errorCode stays 0 unless checkLicense sets it; 65 + code gives a letter, e.g. 0
            // gives 'A' and 2 gives 'C'.
            throw ExceptionHelper.wrapWithMessage(e, "License verification failed [code: {0}]: {1}",
                    Character.valueOf((char) (65 + errorCode[0])), details[0] == null ? StringUtil.getMessage(e) : details[0]);
        }
        context.setOutput("Result", "Success");
        context.setOutput("FileLocation", licenseFile.getPath());
        context.setOutput("Details", details[0]);
        context.pushItem();
    }

    /**
     * The error for an answer that is not licence data: its first line is the address for a
     * manual activation, the rest the server's message.
     */
    private static RSBException refusal(String response, String url) {
        String text = response.trim();
        int nl = text.indexOf('\n');
        // Without a newline the whole text is the message, and the request address serves as the
        // manual one.
        String manualUrl = nl < 0 ? url : text.substring(0, nl).trim();
        String message = nl < 0 ? text : text.substring(nl + 1).trim();
        if (message.isEmpty()) {
            message = "The license server did not return license data.";
        }
        return ExceptionHelper.sourceException("LicenseException",
                "The license server refused the request: {0} To activate manually go to: {1}", message, manualUrl);
    }

    private static String param(String name, String value) {
        // Values are form-encoded (space as '+'), so an '&' or '=' in a name or key stays inside
        // its parameter.
        return "&" + name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
