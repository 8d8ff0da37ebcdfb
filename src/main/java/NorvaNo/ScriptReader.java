package NorvaNo;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads script text into a tree of ConditionNodes. The reader is lenient, as the scripts it reads
 * are: it does not resolve namespaces, so prefixes that are never declared (such as "xs:" or
 * "other:") are kept as written; attribute values may be unquoted or hold raw '&lt;' and '&gt;';
 * an '&amp;' that starts no known entity stays as it is; and an end tag that closes nothing is
 * skipped. Each element keeps its line and the raw text between its tags.
 */
class ScriptReader
{
  /** Namespace URIs whose prefixes are read as script keywords. */
  private static final String[] SCRIPT_NAMESPACES = {
    "http://www.rssbus.com/ns/rsbscript", "http://apiscript.com/ns", "http://www.cdata.com/ns/rsbscript",
    "http://www.rssbus.com/ns?RsbOps", "http://www.arcesb.com/ns/arcscript"
  };

  private final String s;
  private int pos = 0;
  private int line = 1;
  /** Prefixes declared for a script namespace under a name other than rsb, api or arc. */
  private final Map<String, String> aliasPrefixes = new HashMap<String, String>();

  private ScriptReader(String s)
  {
    this.s = s;
  }

  /** Reads the script text; the returned root node holds the top elements as children. */
  static ConditionNode read(String text, FileScript script) throws ConditionException
  {
    // A null text reads as an empty script: the root comes back with no children.
    ScriptReader r = new ScriptReader(text == null ? "" : text);
    ConditionNode root = new ConditionNode("#document", null, 1);
    root.script = script;
    r.readContent(root);
    return root;
  }

  private void readContent(ConditionNode root) throws ConditionException
  {
    ConditionNode current = root;
    // Parallel stacks: open[d] is the element open at depth d, and bodyStart[d] is the position
    // just after its start tag. Both are doubled together when full.
    int[] bodyStart = new int[64];
    ConditionNode[] open = new ConditionNode[64];
    int depth = 0;
    StringBuilder text = new StringBuilder();
    int textLine = line;
    while (pos < s.length())
    {
      char c = s.charAt(pos);
      if (c != '<')
      {
        // A text node takes the line where its text began, not where it ends.
        if (text.length() == 0) textLine = line;
        readText(text);
        continue;
      }
      if (s.startsWith("<!--", pos))
      {
        int end = s.indexOf("-->", pos + 4);
        // An unterminated comment swallows the rest of the text.
        advanceTo(end < 0 ? s.length() : end + 3);
        continue;
      }
      if (s.startsWith("<![CDATA[", pos))
      {
        int end = s.indexOf("]]>", pos + 9);
        if (text.length() == 0) textLine = line;
        // CDATA content joins the surrounding text without entity decoding. An unterminated
        // section runs to the end.
        text.append(s, pos + 9, end < 0 ? s.length() : end);
        advanceTo(end < 0 ? s.length() : end + 3);
        continue;
      }
      // This must come after the comment and CDATA checks, which also start with "<!". A '>'
      // inside a declaration ends it early.
      if (s.startsWith("<?", pos) || s.startsWith("<!", pos))
      {
        int end = s.indexOf('>', pos);
        advanceTo(end < 0 ? s.length() : end + 1);
        continue;
      }
      if (s.startsWith("</", pos))
      {
        int tagStart = pos;
        int end = s.indexOf('>', pos);
        String name = s.substring(pos + 2, end < 0 ? s.length() : end).trim();
        advanceTo(end < 0 ? s.length() : end + 1);
        // Text before the end tag belongs to the element still open, so it is flushed before depth
        // changes.
        flushText(current, text, textLine);
        // close the nearest open element of that name; an end tag that matches none is skipped
        int match = -1;
        for (int d = depth - 1; d >= 0; d--)
        {
          // An end tag matches exactly or ignoring case, after its prefix is mapped the same way
          // start tags are.
          if (open[d].name.equals(normalize(name)) || open[d].name.equalsIgnoreCase(normalize(name)))
          {
            match = d;
            break;
          }
        }
        if (match >= 0)
        {
          // Elements left open inside the matched one close with it. For "<a><b>x</a>", b gets the
          // body "x" and a gets "<b>x".
          for (int d = depth - 1; d >= match; d--)
          {
            String raw = s.substring(bodyStart[d], tagStart);
            if (raw.length() > 0 && open[d].body == null) open[d].body = raw;
          }
          depth = match;
          // The parent of the closed element becomes current again; at depth 0 that is the root.
          current = depth == 0 ? root : open[depth - 1];
        }
        continue;
      }
      // a start tag
      flushText(current, text, textLine);
      // The element takes the line of its '<', before attributes spread over several lines move
      // the count.
      int tagLine = line;
      advanceTo(pos + 1);
      String name = readName();
      // A '<' followed by whitespace, '>' or '=' starts no name, so "a < b" stays text.
      if (name.length() == 0)
      {
        // a lone '<' is text
        text.append('<');
        continue;
      }
      ConditionNode node = new ConditionNode(name, current, tagLine);
      boolean selfClosing = readAttributes(node);
      // This is normalized only after the attributes are read, so a prefix the element declares on
      // itself already applies to its own name.
      node.name = normalize(name);
      current.addChild(node);
      if (!selfClosing)
      {
        if (depth == open.length)
        {
          open = java.util.Arrays.copyOf(open, depth * 2);
          bodyStart = java.util.Arrays.copyOf(bodyStart, depth * 2);
        }
        open[depth] = node;
        // The body starts just after the '>' of the start tag.
        bodyStart[depth] = pos;
        depth++;
        current = node;
      }
    }
    flushText(current, text, textLine);
    // elements left open take the rest of the text as their body
    for (int d = depth - 1; d >= 0; d--)
    {
      // An element opened at the very end of the text keeps a null body.
      if (open[d].body == null && bodyStart[d] < s.length()) open[d].body = s.substring(bodyStart[d]);
    }
  }

  /** Reads text up to the next '<', decoding entities. */
  private void readText(StringBuilder text)
  {
    while (pos < s.length() && s.charAt(pos) != '<')
    {
      char c = s.charAt(pos);
      if (c == '&')
      {
        int semi = s.indexOf(';', pos);
        // An entity is tried only when a ';' lies within 10 characters of the '&'. "&amp;" decodes
        // to '&', while "&nbsp;" and "AT&T" stay as written.
        String decoded = semi > pos && semi - pos <= 10 ? decodeEntity(s.substring(pos + 1, semi)) : null;
        if (decoded != null)
        {
          text.append(decoded);
          advanceTo(semi + 1);
          continue;
        }
      }
      text.append(c);
      advanceTo(pos + 1);
    }
  }

  private void flushText(ConditionNode parent, StringBuilder text, int textLine)
  {
    if (text.length() == 0) return;
    // Whitespace-only text makes no node but is still cleared. Text with content keeps its
    // surrounding whitespace.
    if (text.toString().trim().length() > 0)
    {
      ConditionNode t = new ConditionNode(null, parent, textLine);
      t.text = text.toString();
      parent.addChild(t);
    }
    text.setLength(0);
  }

  private String readName()
  {
    int start = pos;
    while (pos < s.length())
    {
      char c = s.charAt(pos);
      // Only whitespace, '>', '/' and '=' end a name, so a name may hold ':' and any other
      // character.
      if (Character.isWhitespace(c) || c == '>' || c == '/' || c == '=') break;
      pos++;
    }
    return s.substring(start, pos);
  }

  /** Reads the attributes of a start tag up to its end; returns whether the tag closes itself. */
  private boolean readAttributes(ConditionNode node)
  {
    while (pos < s.length())
    {
      skipSpace();
      if (pos >= s.length()) return false;
      char c = s.charAt(pos);
      if (c == '>')
      {
        advanceTo(pos + 1);
        return false;
      }
      if (c == '/' && pos + 1 < s.length() && s.charAt(pos + 1) == '>')
      {
        advanceTo(pos + 2);
        return true;
      }
      // A '/' not followed by '>' is skipped, so stray slashes inside a tag are ignored.
      if (c == '/')
      {
        advanceTo(pos + 1);
        continue;
      }
      String qname = readName();
      // A character that starts no name, such as a lone '=', is skipped so the loop always moves
      // on.
      if (qname.length() == 0)
      {
        advanceTo(pos + 1);
        continue;
      }
      skipSpace();
      // An attribute without '=' gets an empty value, as in <x flag>.
      String value = "";
      if (pos < s.length() && s.charAt(pos) == '=')
      {
        advanceTo(pos + 1);
        skipSpace();
        value = readValue();
      }
      if (qname.startsWith("xmlns:"))
      {
        String prefix = qname.substring(6);
        // The alias holds for every later element of the script, not only inside the declaring
        // one, because the map is never cleared.
        if (isScriptNamespace(value) && !isKnownPrefix(prefix)) aliasPrefixes.put(prefix, "rsb");
      }
      // namespace declarations are not attributes of the element (an info block of a generated
      // schema declares xmlns:other, which InfoDirective would refuse)
      if (qname.equals("xmlns") || qname.startsWith("xmlns:")) continue;
      int colon = qname.indexOf(':');
      String prefix = colon < 0 ? "" : qname.substring(0, colon);
      String local = colon < 0 ? qname : qname.substring(colon + 1);
      // Attribute prefixes are kept as written, not mapped through the aliases, and the namespace
      // URI stays empty.
      node.attributes.add(new XmlAttribute(local, "", prefix, value));
    }
    return false;
  }

  private String readValue()
  {
    if (pos >= s.length()) return "";
    char q = s.charAt(pos);
    int start;
    int end;
    if (q == '"' || q == '\'')
    {
      start = pos + 1;
      // A quoted value runs to the next matching quote, so it may hold '<', '>' and the other
      // quote. An unclosed quote takes the rest of the text.
      end = s.indexOf(q, start);
      if (end < 0) end = s.length();
      String raw = s.substring(start, end);
      advanceTo(Math.min(end + 1, s.length()));
      return decode(raw);
    }
    start = pos;
    while (pos < s.length())
    {
      char c = s.charAt(pos);
      // An unquoted value ends at whitespace, '>' or "/>", so a=b/c keeps "b/c".
      if (Character.isWhitespace(c) || c == '>') break;
      if (c == '/' && pos + 1 < s.length() && s.charAt(pos + 1) == '>') break;
      pos++;
    }
    return decode(s.substring(start, pos));
  }

  private void skipSpace()
  {
    while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) advanceTo(pos + 1);
  }

  /** Moves to the position, counting the lines passed. */
  private void advanceTo(int to)
  {
    // Line counts stay right only if pos moves through here. readName and readValue step pos
    // directly, but they stop at whitespace and so never pass a newline.
    for (int i = pos; i < to && i < s.length(); i++)
    {
      if (s.charAt(i) == '\n') line++;
    }
    pos = to;
  }

  /** Gives elements of a script namespace declared under another prefix the rsb prefix. */
  private String normalize(String qname)
  {
    int colon = qname.indexOf(':');
    // A name with no prefix, or one starting with ':', stays as it is.
    if (colon <= 0) return qname;
    String alias = aliasPrefixes.get(qname.substring(0, colon));
    return alias == null ? qname : alias + qname.substring(colon);
  }

  private static boolean isKnownPrefix(String prefix)
  {
    return prefix.equals("rsb") || prefix.equals("api") || prefix.equals("arc");
  }

  private static boolean isScriptNamespace(String uri)
  {
    for (String ns : SCRIPT_NAMESPACES)
    {
      // This is a prefix match, so a URI that continues past one of these also counts.
      if (uri.startsWith(ns)) return true;
    }
    return false;
  }

  /** Decodes the entities of an attribute value; unknown ones stay as written. */
  static String decode(String raw)
  {
    // A value without '&' comes back as the same string.
    if (raw.indexOf('&') < 0) return raw;
    StringBuilder sb = new StringBuilder();
    int i = 0;
    while (i < raw.length())
    {
      char c = raw.charAt(i);
      if (c == '&')
      {
        int semi = raw.indexOf(';', i);
        String decoded = semi > i && semi - i <= 10 ? decodeEntity(raw.substring(i + 1, semi)) : null;
        if (decoded != null)
        {
          sb.append(decoded);
          i = semi + 1;
          continue;
        }
      }
      sb.append(c);
      i++;
    }
    return sb.toString();
  }

  private static String decodeEntity(String name)
  {
    switch (name)
    {
      case "lt": return "<";
      case "gt": return ">";
      case "amp": return "&";
      case "quot": return "\"";
      case "apos": return "'";
      default:
        break;
    }
    try
    {
      // "&#60;" and "&#x3C;" both give '<'. An unparsable number or an invalid code point throws
      // IllegalArgumentException, and the reference is left as written.
      if (name.startsWith("#x") || name.startsWith("#X")) return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
      if (name.startsWith("#")) return new String(Character.toChars(Integer.parseInt(name.substring(1))));
    }
    catch (IllegalArgumentException e)
    {
      return null;
    }
    return null;
  }
}
