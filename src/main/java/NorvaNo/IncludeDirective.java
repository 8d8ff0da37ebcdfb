/*
 * Implements an include tag that runs another script inside the current one. The constructor reads
 * the tag's attributes and may resolve the target at parse time. execute and processInclude later
 * evaluate the file expression against the running context, resolve it to a CompiledScript and run
 * it with its path pushed on the session's include stack. Resolved scripts and read file text
 * share one per-directive cache. When language is set, execute and processInclude return at once,
 * and readIncludedFile returns the file's text instead.
 */
package NorvaNo;

import java.util.Enumeration;
import java.util.Hashtable;

import rssbus.RSBContext;
import rssbus.RSBException;

public class IncludeDirective implements Directive {

   static final ExistsOperators tagNames = new ExistsOperators("include", "rsb:include", "api:include", "arc:include");
    private String tagName = null;
    private ConditionNode context;
    private ConditionValue fileRef;
    /**
     * Holds CompiledScript values keyed by the raw source in resolveInclude and String values
     * keyed by the resolved path in readIncludedFile.
     */
    private Hashtable cache = new Hashtable();
    private String language = null;
    private String basePath = null;

    public IncludeDirective(ConditionNode context) throws ConditionException {
      this.context = context;
      tagName = tagNames.resolveName(context);

      basePath = this.context.script.path;

      XmlAttribute xmlAttr;
      String attrName, attrValue;
      Enumeration en = this.context.attributes.elements();
      boolean resolveLocal = false;
      while (en.hasMoreElements()) {
         xmlAttr = (XmlAttribute) en.nextElement();
         attrName = xmlAttr.getName();
         attrValue = xmlAttr.getValue();
         // Names starting with file or document match in any case, resolvelocal and language match
         // case-sensitively, and any other name is rejected.
         if (attrName.toLowerCase().startsWith("file")
            || attrName.toLowerCase().startsWith("document"))
            fileRef = new ConditionValue(attrValue, this.context);
         else if (attrName.startsWith("resolvelocal")) {
            if (attrValue.toLowerCase().equals("true"))
               resolveLocal = true;
         }
         else if (attrName.startsWith("language")) {
            language = attrValue;
         }
         else {
            throw new ConditionException(getTagName(),
               "Unknown attribute " + attrName + ".", this.context);
         }
      }

      // A language include needs a non-empty file, because readIncludedFile reads that file
      // directly.
      if (language != null && (fileRef == null || fileRef.toString().equals(""))) {
         throw new ConditionException(getTagName(),
            "The file to be included must be specified when language is set.", this.context);
      }

      // With resolvelocal="true" in any case, the script is resolved now against the directive's
      // own folder and its path is stored as the root's includePath.
      if (resolveLocal && language == null && fileRef != null) {
         CompiledScript cs = resolveInclude(null, fileRef.toString(), true);
         if (cs != null)
            this.context.getRoot().includePath = cs.getPath();
      }

    }

   @Override
   public void execute( ContextBuilder rsbContext ) throws RSBException {
      if( language != null )
         return;
      // enter and exit bracket the include even when it fails; errors go to onError first and are
      // then rethrown.
      rsbContext.setLine(context.line);
      rsbContext.enter(this);
      try {
         processInclude(this, rsbContext);
      } catch(RSBException rsbEx) {
	      rsbContext.onError(this, rsbEx);
         throw rsbEx;
      }
      finally {
         rsbContext.exit(this);
      }
   }

   public static void processInclude(IncludeDirective directive, ContextBuilder rsbContext) throws RSBException {
      if( directive.language != null )
         return;
      CompiledScript cs = directive.resolveInclude(rsbContext, directive.fileRef.evaluate(rsbContext), false);
      if (cs != null)
      {
         // Once the stack holds more than 200 paths, a further include throws, which stops
         // circular includes from recursing without end.
         if (rsbContext.session.includeStack.size() > 200)
         {
            throw new ConditionException(directive.getTagName(),
              "Unable to include file because scripts circular references.", directive.context);
         }
         // Popping in finally keeps the stack balanced when the included script throws.
         rsbContext.session.includeStack.push(cs.getPath());
         try
         {
            cs.execute(rsbContext);
         } finally
         {
            rsbContext.session.includeStack.pop();
         }
      }
   }

    public String getLanguage() {
        return language;
    }

    public String readIncludedFile() throws ConditionException {
        // Resolved against the base path with no running context, so later calls for the same file
        // hit the cache.
        String file = FormatterNames.resolvePath(null, basePath, fileRef.toString());
        if (cache.containsKey(file))
            return (String) cache.get(file);
        else {
            String data = null;
            try {
               data = FormatterNames.readFile((RSBContext)null, file);
            } catch (RSBException ex) {
                throw new ConditionException(getTagName(),
                "Unable to read the file specified in include." + ExceptionFormatter.format(ex), context);
            }
            cache.put(file, data);
            return data;
        }
    }

    private CompiledScript resolveInclude(ContextBuilder rsbContext, String source, boolean first)
        throws ConditionException {
        String path = source;
        try {
            String propertyName = source;
            String scriptName = source;
            CompiledScript cs;
            FileScript fs;
            String fs_context;
            String fullPath;

            // A hit on the unresolved source text skips every lookup below.
            if (cache.containsKey(propertyName))
                return (CompiledScript) cache.get(propertyName);

            if (path == null || path.equals(""))
                return null;

            String sourceContext = basePath;
            if (path.startsWith("compiled://"))
                path = path.substring("compiled://".length());
            // Paths with a tilde go through mapPath, which also replaces the script name; other
            // paths resolve against the base path.
            if (path.indexOf('~') != -1) {
                path = FormatterNames.mapPath(rsbContext, path);
                scriptName = path;
                fullPath = path;
            }
            else  if (sourceContext != null) {
                path = FormatterNames.resolvePath(rsbContext, sourceContext, path);
                fullPath = path;
            }
            else
                fullPath = path;
            fs_context = FormatterNames.getParentPath(path);
            String invariantPath;
            if( rsbContext != null ) {
               PathPair resolved = FormatterNames.resolve(rsbContext, path);
               fs_context = resolved.context;
               fullPath = resolved.path;
               invariantPath = resolved.path;
            }
            else
               invariantPath = path;

            // A parse-time resolution uses the including script's folder as the new script's
            // context.
            if (first)
                fs_context = sourceContext;

            cs = null;

            // Lookup order: the cached-script store first only when feature flag 1 is on, then
            // findScript, then the cached store, and last a freshly prepared FileScript.
            if( FeatureFlags.isEnabled(1) ) {
               cs = FormatterNames.findCachedScript(rsbContext, invariantPath, fs_context);
            }
            if( cs == null )
               cs = FormatterNames.findScript(rsbContext, path, basePath, scriptName);
            if( cs == null )
               cs = FormatterNames.findCachedScript(rsbContext, invariantPath, fs_context);

            if (cs == null) {
                fs = new FileScript(fullPath, fs_context);
                fs.prepare();
                cs = fs;
            }
            // Links the included tree and this node in both directions.
            if( cs instanceof FileScript && context != null ) {
               ConditionNode fsDoc = ((FileScript)cs).tree;
                context.addInclude(fsDoc);
                fsDoc.setIncludedBy(context);
            }
            cache.put(propertyName, cs);
            return cs;

        } catch (Exception ex) {
            // Any failure, including one from prepare, becomes a ConditionException naming the
            // path as rewritten so far.
            throw new ConditionException(getTagName(), "Could not include file " + path + ". " + ExceptionFormatter.format(ex), context);
        }
    }

    public String getTagName() {
        return tagName;
    }
}
