/*
 * Turns a Box JWT configuration, given as JSON text or a file path, into a flat table of signing
 * settings. text obtains the JSON, and read walks its three nesting levels and copies the members
 * it finds under fixed keys.
 */
package NorvaNo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Map;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Reads the JSON configuration file of a Box JWT application (a path, or the JSON text itself):
 * boxAppSettings.clientID, clientSecret, appAuth.publicKeyID, privateKey, passphrase and the
 * enterpriseID. The values come back under the keys clientId, clientSecret, publicKeyId,
 * privateKey, passphrase and enterpriseId (absent ones are left out).
 */
public class CertificateJsonReader {
	private final RSBContext context;
	private final String source;

	public CertificateJsonReader(RSBContext context, String source) {
		this.context = context;
		this.source = source;
	}

	public Hashtable read() throws RSBException {
		Map<String, String> root = AuthSigner.JsonFields.parse(text());
		// Each level is parsed from the member text of the level above. A missing member parses as
		// "{}", so lookups in it yield null instead of failing.
		Map<String, String> app = AuthSigner.JsonFields.parse(StringUtil.defaultIfEmpty(root.get("boxAppSettings"), "{}"));
		Map<String, String> auth = AuthSigner.JsonFields.parse(StringUtil.defaultIfEmpty(app.get("appAuth"), "{}"));
		if (StringUtil.isNullOrEmpty(auth.get("privateKey"))) {
			throw new RSBException("OAuth", "The Box JWT configuration has no boxAppSettings.appAuth.privateKey.");
		}
		// Hashtable rejects null values, so put skips absent members.
		Hashtable out = new Hashtable();
		put(out, "clientId", app.get("clientID"));
		put(out, "clientSecret", app.get("clientSecret"));
		put(out, "publicKeyId", auth.get("publicKeyID"));
		put(out, "privateKey", auth.get("privateKey"));
		put(out, "passphrase", auth.get("passphrase"));
		put(out, "enterpriseId", root.get("enterpriseID"));
		return out;
	}

	private static void put(Hashtable out, String key, String value) {
		if (value != null) {
			out.put(key, value);
		}
	}

	private String text() throws RSBException {
		if (StringUtil.isNullOrEmpty(source)) {
			throw new RSBException("OAuth", "The OAuthJWTCert property must name the Box JWT configuration file.");
		}
		String trimmed = source.trim();
		// Trimmed text that opens with "{" is the JSON itself, not a path.
		if (trimmed.startsWith("{")) {
			return trimmed;
		}
		try {
			// With a context the path is mapped through it, and an empty mapping falls back to the
			// trimmed text.
			String path = context == null ? trimmed : StringUtil.defaultIfEmpty(context.mapPath(trimmed), trimmed);
			Path p = Paths.get(path);
			return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			throw new RSBException("OAuth", "Could not read the Box JWT configuration " + source + ": " + ex.getMessage(), ex);
		}
	}
}
