/*
 * Parses a base64-encoded krb5-style configuration into public fields. [libdefaults] supplies the
 * default realm and DNS lookup flag, and [realms] supplies realm entries with KDCs and admin
 * server. [domain_realm] supplies domain/realm pairs, and [capaths] supplies capath groups. load
 * clears earlier state, decodes and filters lines with readLines, takes each section with section
 * and splits lines with parseKeyValue. getKdcs and getAdminServer look up loaded realms by
 * case-insensitive name.
 */
package NorvaNo;

import java.util.Vector;

class Krb5Config {

	public boolean dnsLookupKdc = false;
	public String configPath = "";
	public String defaultRealm = "";
	public Vector<RealmEntry> realms = new Vector<RealmEntry>();
	/**
	 * Flat list of pairs: each domain is immediately followed by its realm.
	 */
	public Vector<String> domainRealm = new Vector<String>();
	public Vector<ValueHolder2> capaths = new Vector<ValueHolder2>();

	/**
	 * Load KDC configs.
	 */
	public void load(String base64File) {
		clear();
		configPath = base64File;

		// Empty input leaves every collection cleared, with configPath holding the empty input.
		if (ByteUtils.isEmpty(base64File)) {
			return;
		}
		Vector<String> fileLines = readLines(base64File);

		// Read the libdefaults.
		Vector<String> section = section(fileLines, "libdefaults");
		for (int i = 0; i < section.size(); i++) {
			String[] parts = parseKeyValue(section.get(i));

			if (ByteUtils.equalsIgnoreCase(parts[0], "default_realm")) {
				defaultRealm = parts[1];
			} else if (ByteUtils.equalsIgnoreCase(parts[0], "dns_lookup_kdc")) {
				// The value must be exactly "true", case-sensitively, even though keys are matched
				// ignoring case.
				dnsLookupKdc = parts[1].equals("true");
			}
		}

		// Read the realms.
		RealmEntry realm = null;
		section = section(fileLines, "realms");
		for (int i = 0; i < section.size(); i++) {
			final String line = section.get(i);
			// A lone "}" closes the current realm block, so lines after it need a new "NAME = {"
			// header.
			if (line.equals("}")) {
				realm = null;
				continue;
			}

			String[] parts = parseKeyValue(section.get(i));

			// A header such as "EXAMPLE.COM = {" splits into name "EXAMPLE.COM" and value "{",
			// which opens a new realm.
			if (ByteUtils.equalsIgnoreCase(parts[1], "{")) {
				realm = new RealmEntry();
				realm.name = parts[0];
				realms.add(realm);
			} else if (ByteUtils.equalsIgnoreCase(parts[0], "default_domain")) {
				// The default_domain, kdc and admin_server keys need a realm opened by an earlier
				// header line, since realm is null outside a block.
				realm.defaultDomain = parts[1];
			} else if (ByteUtils.equalsIgnoreCase(parts[0], "kdc")) {
				// Repeated kdc lines accumulate in file order.
				realm.values.add(parts[1]);
			} else if (ByteUtils.equalsIgnoreCase(parts[0], "admin_server")) {
				realm.adminServer = parts[1];
			}
		}

		// Read the domain realms.
		section = section(fileLines, "domain_realm");
		for (int i = 0; i < section.size(); i++) {
			String[] parts = parseKeyValue(section.get(i));

			domainRealm.add(parts[0]);
			domainRealm.add(parts[1]);
		}

		// Read the capaths.
		ValueHolder2 capath = null;
		section = section(fileLines, "capaths");
		for (int i = 0; i < section.size(); i++) {
			final String line = section.get(i);
			if (line.equals("}")) {
				capath = null;
				continue;
			}

			String[] parts = parseKeyValue(section.get(i));

			if (ByteUtils.equalsIgnoreCase(parts[1], "{")) {
				capath = new ValueHolder2();
				capath.key = parts[0];
				capaths.add(capath);
			} else {
				// Each entry inside a capath block adds a parallel name/value pair to the current
				// capath.
				capath.names.add(parts[0]);
				capath.values.add(parts[1]);
			}
		}

	}

	public Vector<String> getKdcs(String kerberosRealm) {
		for (int i = 0; i < realms.size(); i++) {
			if (ByteUtils.equalsIgnoreCase(kerberosRealm, realms.get(i).name)) {
				// Returns the stored Vector itself; with duplicate realm names the first one wins.
				return realms.get(i).values;
			}
		}
		return new Vector<String>();
	}

	public String getAdminServer(String kerberosRealm) {
		for (int i = 0; i < realms.size(); i++) {
			if (ByteUtils.equalsIgnoreCase(kerberosRealm, realms.get(i).name)) {
				return realms.get(i).adminServer;
			}
		}
		return "";
	}

	/**
	 * Wipe all registered entities.
	 */
	public void clear() {
		configPath = "";
		defaultRealm = "";
		realms.clear();
		domainRealm.clear();
		capaths.clear();
	}

	// Decodes the file and returns its lines that are neither empty nor comments.
	private Vector<String> readLines(String base64File) {
		// Decode the file contents.
		byte[] fileBytes;
		try {
			fileBytes = Base64Codec.decode(base64File);
		} catch (Exception e1) {
			throw new ZlibFormatException(e1);
		}

		String decoded = ByteUtils.toText(fileBytes);
		// Normalizing CRLF and lone CR to "\n" makes all line-ending styles split alike.
		String lines[] = ByteUtils.split(decoded.replace("\r\n", "\n").replace("\r", "\n"), "\n", true, false);
		Vector<String> fileLines = new Vector<String>();

		for (int i = 0; i < lines.length; i++) {
			String trimmed = lines[i].trim();
			// Each line is trimmed first, so indented ";" or "#" comment lines are dropped too.
			if (!trimmed.startsWith(";") && !trimmed.startsWith("#") && trimmed.length() != 0) {
				fileLines.add(trimmed);
			}
		}
		return fileLines;
	}

	/**
	 * Find a section.
	 */
	private Vector<String> section(Vector<String> fileLines, String sectionName) {
		Vector<String> section = new Vector<String>();
		boolean inSection = false;

		for (int i = 0; i < fileLines.size(); i++) {
			// A bracket line ends the section being collected, so only the first block with this
			// exact header is read. For example, "[libdefaults]", "a = b", "[realms]" yields just
			// "a = b".
			if (fileLines.get(i).startsWith("[")) {
				if (inSection) {
					break;
				}
				// The header match is exact and case-sensitive on the trimmed line.
				inSection = fileLines.get(i).equals("[" + sectionName + "]");
				if (inSection) {
					continue;
				}
			}

			if (inSection) {
				section.add(fileLines.get(i));
			}
		}
		return section;
	}

	/**
	 * Splits a line on the = sign and does a trim on each side.
	 */
	private String[] parseKeyValue(String line) {
		final char[] spaceFormat = { ' ', '\t' };
		// Splits at the first "=", so any later "=" stays in the value.
		final int equalPos = line.indexOf("=");

		if (equalPos < 0) {
			throw new ZlibFormatException(202, "Invalid Krb5 config file: " + line);
		}

		String part[] = new String[2];
		part[0] = ByteUtils.trim(line.substring(0, equalPos), spaceFormat);
		part[1] = ByteUtils.trim(line.substring(equalPos + 1), spaceFormat);

		// Trailing comments are stripped from the value only: "kdc = host ; main" yields "host".
		for (int i = 0; i < part[1].length(); i++) {
			if (part[1].charAt(i) == '#' || part[1].charAt(i) == ';') {
				part[1] = ByteUtils.trim(part[1].substring(0, i), spaceFormat);
				break;
			}
		}

		return part;
	}
}
