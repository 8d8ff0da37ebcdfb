package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * The normalization options of a provider ({@link ProviderOption#NormalizationOptions}): the
 * names of the rules applied to statement values, given as a list separated by commas or
 * semicolons.
 */
final class NormalizationRules {

    private NormalizationRules() {
    }

    /** The rule names of the text, trimmed, empty entries left out; no text gives no rules. */
    static String[] parse(String text) {
        List<String> rules = new ArrayList<String>();
        if (text != null) {
            // Comma and semicolon separate alike, so "a, b;;c" gives a, b and c, and the empty
            // entry between the semicolons is dropped.
            for (String part : text.split("[,;]")) {
                String rule = part.trim();
                if (!rule.isEmpty()) {
                    rules.add(rule);
                }
            }
        }
        return rules.toArray(new String[rules.size()]);
    }
}
