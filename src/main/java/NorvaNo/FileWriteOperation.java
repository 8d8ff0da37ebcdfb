/*
 * Writes one item's rows to a text output file within a file transaction kept on the connection.
 * It parses table settings, creates the parent folder when needed, and records the first target's
 * size and insert mode in the shared file state. It then sets delimiter and header options and
 * hands the item to the state's writer. The transaction state is created on demand by issuing a
 * BEGIN verb, and in FilePerBatch mode each write is followed by an INTERNAL_COMMIT verb.
 */
package NorvaNo;

import java.io.File;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class FileWriteOperation
   extends TableSourceBase
   implements RSBOperation {

   @Override
   public void exec(RSBContext context) throws RSBException {
      initialize(context);
      TextSourceSettings settings = TextSourceSettings.parseItemWithTable(context, this.item,
         this.item.getAttr("table"), this.connection.getObjectStore());
      String outputStreamURI = this.item.getAttr("OutputStreamURI");
      // InsertMode defaults to SingleFile when it is empty; FilePerBatch is matched ignoring case.
      String insertMode = StringUtil.defaultIfEmpty(this.item.getAttr("InsertMode"), "SingleFile");
      boolean isFilePerBatch = StringUtil.equalsIgnoreCase(insertMode, "FilePerBatch");
      boolean requiresFlushAndFinalize = StringUtil.toBoolean(
         this.connection.getProperty("IsDestination"), false);
      // The folder is created for FilePerBatch with createBatchFolder set, or whenever the
      // connection's IsDestination property is true.
      if ((isFilePerBatch && settings.createBatchFolder) || requiresFlushAndFinalize) {
         // Forward slashes are turned into the platform separator before the parent path is taken.
         String folder = StringUtil.getParentPath(StringUtil.replace(outputStreamURI, "/", File.separator));
         if (!StringUtil.directoryExists(folder)) {
            StringUtil.createDirectories(folder);
         }
      }
      FileTransactionOperation.FileState state = FileWriteOperation.getFileState(context);
      // Only the first write, before the transaction has started, captures the file's original
      // size and target; an initialSize of -1 marks these as not yet recorded.
      if (!state.started && state.initialSize == -1) {
         state.initialSize = StringUtil.getFileSize(outputStreamURI);
         state.outputUri = outputStreamURI;
         state.insertMode = insertMode;
      }
      this.item.setAttr("Delimiter", this.getFormat(settings));
      if (settings.useRowNumbers) {
         this.item.setAttr("HideRowNumber", "true");
      }
      String filePath;
      try {
         // If path resolution throws, the raw URI is used for the comparison with the current
         // path.
         filePath = StringUtil.resolvePath(outputStreamURI);
      }
      catch (Exception e) {
         filePath = outputStreamURI;
      }
      // A different target file starts a new output file.
      if (!StringUtil.areEqual(filePath, state.currentPath)) {
         state.writer.setRefreshHeaders(true);
      }
      state.currentPath = filePath;
      // Column widths are applied only in SingleFile mode and only when a schema was loaded.
      if (StringUtil.equalsIgnoreCase(insertMode, "SingleFile")
            && settings.schemaLoaded) {
         state.writer.setIndexes(settings.getColumnSizes());
      }
      context.call(state.writer, this.item);
      if (isFilePerBatch) {
         FileWriteOperation.runVerb("INTERNAL_COMMIT", context);
      }
   }

   @Override
   public String info() {
      return null;
   }

   /**
    * Copies the input item's attributes into a new item, sets its Verb, and executes a
    * FileTransactionOperation with it.
    */
   private static void runVerb(String verb, RSBContext context) throws RSBException {
      RSBItem parmItem = context.createItem();
      StringUtil.copyAttributes(context.getInputItem(), parmItem, false);
      parmItem.setAttr("Verb", verb);
      context.call(new FileTransactionOperation(), parmItem);
   }

   protected static FileTransactionOperation.FileState getFileState(RSBContext context)
      throws RSBException {
      Connection2 con = (Connection2) context.getObject("connection");
      FileTransactionOperation.FileState state = FileTransactionOperation.getState(con);
      // A missing state means no transaction has begun. BEGIN is run and the state is read again,
      // and an exception is thrown if it is still missing.
      if (state == null) {
         runVerb("BEGIN", context);
         state = FileTransactionOperation.getState(con);
         if (state == null) {
            throw ExceptionHelper.create("Could not initialize the current file.");
         }
      }
      return state;
   }
}
