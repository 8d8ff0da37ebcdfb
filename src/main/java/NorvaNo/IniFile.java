package NorvaNo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import rssbus.RSBException;

/**
 * An ini-style file read into sections of keys, such as the AWS credentials file:
 * "[name]" starts a section, "key = value" sets a key, and lines starting with "#" or ";" are
 * comments. Keys before the first section go to the section named "". Names keep their case;
 * a key repeated in a section keeps its last value.
 */
public class IniFile {
    private final LinkedHashMap<String, LinkedHashMap<String, String>> sections = new LinkedHashMap<>();

    private IniFile() {
    }

    /** Reads the file (UTF-8). */
    public static IniFile open(String path) throws RSBException {
        List<String> lines;
        try {
            // Bytes that are not valid UTF-8 make readAllLines fail, reported as a read error.
            lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw ExceptionHelper.create("Could not read the file [{0}]: {1}", path, ex.getMessage());
        }
        IniFile ini = new IniFile();
        String section = "";
        for (String raw : lines) {
            String line = raw.trim();
            // A UTF-8 byte order mark stays in the first line as U+FEFF, which trim does not
            // remove; left in, a first "[section]" would not be recognised.
            if (line.startsWith("\uFEFF")) {
                line = line.substring(1).trim();
            }
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                // A repeated header reuses the existing map, so its keys merge and the section
                // keeps its first place. A header with no keys is still listed.
                ini.sections.computeIfAbsent(section, k -> new LinkedHashMap<>());
                continue;
            }
            int eq = line.indexOf('=');
            // Lines without '=' or with an empty key ("=x") are skipped.
            if (eq <= 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            // Only the first '=' splits, so "a = b=c" gives key "a" and value "b=c".
            String value = line.substring(eq + 1).trim();
            ini.sections.computeIfAbsent(section, k -> new LinkedHashMap<>()).put(key, value);
        }
        return ini;
    }

    /** The section names in file order ("" first when keys come before any section). */
    public List<String> getSections() {
        return new ArrayList<>(sections.keySet());
    }

    /** The key names of a section in file order; empty for an unknown section. */
    public List<String> getKeys(String section) {
        LinkedHashMap<String, String> keys = sections.get(section);
        return keys == null ? new ArrayList<>() : new ArrayList<>(keys.keySet());
    }

    /** A key's value, or null when the section or key is not there. */
    public String getValue(String section, String key) {
        LinkedHashMap<String, String> keys = sections.get(section);
        return keys == null ? null : keys.get(key);
    }
}
