package NorvaNo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import rssbus.RSBException;

public class ResourceLoader implements ItemVisitor, RecordHandler
{
   private String           path              = null;
   private RecordHandler    parentLoader      = null;
   private ContextBuilder    context           = null;
   private AttributeMap      inputs            = null;
   private AttributeMap      outputs           = null;
   private AttributeMap      resultRecord      = null;
   private boolean          started           = false;
   private String           resourcePath      = "";

   public ResourceLoader(ContextBuilder context, String filePath) throws RSBException
   {
      this(context, filePath, null);
   }

   public ResourceLoader(ContextBuilder context, String resourcePath, String options) throws RSBException
   {
      boolean resource = false;
      boolean jar = false;
      boolean compiled = false;
      boolean database = false;
      boolean forceRichTemplate = false;
      
      if (resourcePath.startsWith("resource://"))
      {
         this.resourcePath = resourcePath.substring("resource://".length());
         resource = true;
      }
      else if (resourcePath.startsWith("jar://"))
      {
         this.resourcePath = resourcePath.substring("jar://".length());
         jar = true;
      }
      else if (resourcePath.startsWith("compiled://"))
      {
         this.resourcePath = resourcePath.substring("compiled://".length());
         compiled = true;
      }
      else if (resourcePath.startsWith("database://"))
      {
         this.resourcePath = resourcePath.substring("database://".length());
         database = true;
      }
      else if (resourcePath.startsWith("template://"))
      {
         this.resourcePath = resourcePath.substring("template://".length());
         forceRichTemplate = true;
      }
      else
      {
         this.resourcePath = resourcePath;
      }

      // baseRecord here is still the map created by its field initializer, since nothing else sets
      // it before this line runs.
      this.path = FormatterNames.resolvePath(this.resourcePath, baseRecord);

      // see if this resource is a well-known rich template.
      if ((!forceRichTemplate) && (this.path != null) && (this.path.endsWith(".xlsx") || this.path.endsWith(".xltx")))
      {
         forceRichTemplate = true;
      }

      // The branch order decides precedence: compiled and database paths never reach rich-template
      // handling, even when they end in .xlsx.
      if (compiled)
      {
         source = new ResolvedFile(this.path, options);
      }
      else if (database)
      {
         source = new FileScript(null);
         ((FileScript) source).loadScript(null, this.path, FormatterNames.readDatabaseScript(context, this.resourcePath), null, null);
      }
      else if (forceRichTemplate)
      {
         // With a null context there is no stream, so the template is built from options and reset
         // instead of loaded.
         InputStream rs = context == null ? null : context.getResourceStream(this.path);

         if (rs != null)
         {
            source = new UnsupportedRichTemplate(this.path, new File(this.path).getParent());
            ((UnsupportedRichTemplate) source).load(rs);
         }
         else
         {
            source = new UnsupportedRichTemplate(this.path, options);
            ((UnsupportedRichTemplate) source).reset();
         }
      }
      else if (jar)
      {
         source = new FileScript(null);
         ((FileScript) source).reloadable = false;
         ((FileScript) source).loadScript(null, this.path, FormatterNames.readJarScript(this.path), null, null);
      }
      else if (resource)
      {
         source = new FileScript(null);
         ((FileScript) source).loadScript(null, this.path, FormatterNames.readResourceScript(this.path), null, null);
      }
      else
      {
         // For a plain path, script text supplied by the context is tried first, then a file on
         // disk, then a compiled script that the context lists under the path's base name and
         // extension, and last a FileScript parse of the path.
         String esql = (context == null ? null : context.readScript(this.path));

         if (esql != null)
         {
            String repofile = new File(this.path).getParent();
            source = new FileScript(null);
            ((FileScript) source).loadScript(repofile, this.path, esql, null, null);
         }
         else if (this.path.length() > 0 && new File(this.path).exists())
         {
            source = FormatterNames.isEmpty(options) ? new FileScript(this.path) : new FileScript(this.path, options);
         
            ((FileScript) source).parseFile();
         }
         else
         {
            String fullPath = FormatterNames.getFullPath(this.path);
            String cachePath = fullPath;

            if (context != null
                  && (context.getCompiledScripts().find(PathUtil.getBaseName(cachePath) + "." + PathUtil.getExtension(cachePath),
                        5) != null))
            {
               source = new ResolvedFile(fullPath, options);
            }
            else
            {
               source = FormatterNames.isEmpty(options) ? new FileScript(this.path) : new FileScript(this.path, options);
               ((FileScript) source).parseFile();
            }
         }
      }
   }

   @Override
   public void visit(ContextBuilder context, boolean outputVisible) throws RSBException
   {
      // A ResolvedFile source must be resolved before getInfo is called on it below.
      ensureLoaded(context);
      OutputStream outputStream = null;
      OutputStream currentOutputStream = null;
      resultRecord = context.getResultRecord();
      inputs = context.getInputs();
      parentLoader = context.getRecordHandler();
      outputs = context.getOutputs();
      this.context = context;
      // The matching pop is in the finally block, so the shared info stack stays balanced even
      // when the script throws.
      this.context.state.infoStack.push(source.getInfo());

      // When output is hidden, the child gets null streams, and the caller's streams are left
      // untouched afterwards.
      if (outputVisible)
      {
         outputStream = context.outputStream;
         currentOutputStream = context.getCurrentOutputStream();
      }
      
      ContextBuilder childContext = this.context.createChild(this, outputStream,
                  currentOutputStream);
      
      // The child shares the parent's state object, so only variables named in that state with a
      // non-null value in the parent are copied.
      childContext.state = this.context.state;
      for (int x = 0; x < childContext.state.variableNames.size(); x++)
      {
         String var = (String) this.context.state.variableNames.get(x);
         if (this.context.variables.get(var) != null)
         {
            childContext.variables.put(var, this.context.variables.get(var));
         }
      }

      AttributeMap inputTable = childContext
            .getTable("_input");
      // Inputs are added after baseRecord, so an input overrides a base value with the same key.
      inputTable.putAll(baseRecord);
      inputTable.putAll(inputs);
      childContext.prepare();
      childContext.rowLoader = context.rowLoader;
      // results is replaced on every visit, so the cache stores only records from this run.
      results = new Vector<>();

      try
      {
         source.run(childContext);

         if (results != null && results.size() > 0)
         {
            source.getInfo().getCache().store(context, results);
         }

      }
      finally
      {
         // finishRecords runs only if handleRecord delivered at least one record.
         if (this.started)
            this.context.finishRecords();

         this.context.state.infoStack.pop();
         if (outputVisible)
         {
            // The child may have swapped the streams, so the caller takes back whatever the child
            // ended with.
            context.outputStream = childContext.outputStream;
            context.setCurrentOutputStream(childContext.getCurrentOutputStream());
         }
      }
   }

   @Override
   public void handleRecord(ContextBuilder context, AttributeMap rec) throws RSBException
   {
      // The caller's result record is reused for each record: it is cleared, filled from rec,
      // forwarded, then cleared again.
      this.resultRecord.reset((String) null);
      this.resultRecord.copyFrom(rec, false);

      AttributeMap params = context.getParams();
      AttributeMap output = context.getOutputs();

      // params and outputs can be the same map, and in that case the merge is skipped.
      if (params != output)
         params.putAll(output);

      this.context.applyParams(params);
      this.started = true;

      this.parentLoader.handleRecord(this.context, this.resultRecord);
      this.resultRecord.reset((String) null);
      
      if(source.getInfo() != null && source.getInfo().getCache() != null)
      {
         FeedCache cache = source.getInfo().getCache();
         
         // save this content into the cache
         if(!cache.isCacheHit() && cache.useVector)
         {   
            // The first cached entry is a copy of the outputs and each later entry is one record,
            // so two records give three entries.
            if(results.size() == 0)
               results.add(AttributeMap.copy(outputs, false));     // add the outputs once only.
            
            results.add(AttributeMap.copy(rec,false));
         }
      }      
   }

   private void ensureLoaded(ContextBuilder context) throws RSBException
   {
      // Only ResolvedFile sources need this step, and the isResolved check keeps it from resolving
      // more than once.
      if (this.source instanceof ResolvedFile)
      {
         ResolvedFile expSource = (ResolvedFile) this.source;
         if (!expSource.isResolved())
         {
            expSource.resolve(context);
         }
      }
   }

   /**
    * The base scriping object for loading all types of resources.  This can be a compiled object, string script to parse and interpret or attributes to load.
    */
   protected CompiledScript         source;

   /**
    * Holds the copies made in handleRecord for the cache and is shared with visit, which stores
    * them after the run.
    */
   protected  Vector        results = new Vector<>();

   /**
    * The current record to be loaded by the script.
    */
   protected AttributeMap baseRecord = new AttributeMap();
}
