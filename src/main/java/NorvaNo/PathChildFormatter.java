/*
 * Formatter that tests whether the attribute value names a path inside the path given as its first
 * parameter, and returns one of two caller-chosen strings. Both paths are canonicalised before the
 * comparison. The optional second and third parameters replace the default results true and false.
 */
package NorvaNo;

import java.io.File;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class PathChildFormatter extends ValueFormatter
implements RSBFormatter {
    public String info() {
        return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "(path[, ifchild][, ifnotchild])]' "
                + "desc='Returns true (or ifchild) if the parameter value is a child of the path represented by the attribute value, false (or ifnotchild) otherwise.'>"
                + "<ns prefix='Path'           name='http://www.rssbus.com/formatters/path' />"
                + "<input name='path' desc='The path to compare with the path represented by the attribute value.' required='true' />"
                + "<input name='ifchild'    desc='The optional value returned if the parameter value is a child of the path represented by the attribute value.' default='true'  />"
                + "<input name='ifnotchild' desc='The optional value returned if the parameter value is not a child of the path represented by the attribute value.' default='false' />"
                + "<output desc='The string true/false or ifchild/ifnotchild as described.'/>"
                + "</rsb:info>";
    }

    @Override
    public String applyFormat(String value, String[] params)
    throws RSBException {
        // Only the first parameter is required; any beyond the third are ignored.
        if (params.length < 1) {
            throw new RSBException(StringUtil.nameOf(this), "You must set one parameter.");
        }
        // During canonicalisation, relative paths in either value resolve against the process
        // working directory.
        File source = new File(value);
        File target = new File(params[0]);

        boolean isChild = false;
        try {
            // This is a prefix check on canonical paths at a separator boundary, and a path equal to the
            // target also counts as a child. Canonicalisation errors leave isChild false.
            String sourcePath = source.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // For example, with target /data, the source /data/x is a child, while /database is
            // not, because the separator is appended before the prefix test.
            isChild = sourcePath.equals(targetPath)
                    || sourcePath.startsWith(targetPath.endsWith(File.separator) ? targetPath : targetPath + File.separator);
        } catch (Exception ignore) {
        }
        // A null params would already have failed the length check above; missing entries fall
        // back to the strings true and false.
        String ifchild = (params != null && params.length > 1) ? params[1] : "true";
        String ifnchild = (params != null && params.length > 2) ? params[2] : "false";

        return (isChild) ? ifchild : ifnchild;
    }
}
