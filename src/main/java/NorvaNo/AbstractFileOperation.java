/*
 * Runs an INSERT, UPDATE or DELETE against a file-backed table by resolving the target file URI,
 * deciding whether a header must be written, and then calling a subclass-supplied operation that
 * is set up as a local file operation. When ItemHelper.isLocalPath reports the URI as local, all
 * work goes through a uniquely named temp file: the header is written there first, the delegated
 * operation writes there, and the result is uploaded through the reader's ResultSetReader. The
 * finally block closes the writer and deletes the temp file. Failures are logged and then either
 * turned into failed result rows by reportError or rethrown, depending on the table's
 * configuration.
 */
package NorvaNo;

import java.io.FileInputStream;
import java.util.List;
import java.util.Vector;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public abstract class AbstractFileOperation implements RSBOperation {
	
	//////////////////////////////////////////////////////////////
	// RSBOperation members
	
	@Override
	public final void exec(RSBContext context) throws RSBException {
		Connection2 connection = (Connection2)context.getObject("connection");

		SqlStatement ps = (SqlStatement)context.getObject("query");
		StatementType kind = ps.getType();
		TableRef table = ps.getTable();
		String tableName = table.getName();
		String insertMode = connection.getProperty("InsertMode");
		
		// Batch and FilePerBatch change two later decisions: an existing table's URI is ignored
		// for INSERT, and the configured URI must be a directory.
		boolean needBatchTransaction = StringUtil.containsValue(new String[]{"Batch","FilePerBatch"}, insertMode ,true);
		
		RSBItem localCtx = context.createItem();
		// Attributes are copied onto a fresh item so that the settings applied below never touch
		// the caller's input item.
		StringUtil.copyAttributes(context.getInputItem(), localCtx, false);
		
		// initialize settings
		ItemHelper.configureItem(context, localCtx, connection);
		
		// use the configured mime type or the default one
		String fileMimeType = StringUtil.firstNonEmpty(connection.getProperty("FileMimeType"), getMimeType());
		
		if (!StringUtil.isNullOrEmpty(fileMimeType)) {
			localCtx.setAttr("FileMimeType", fileMimeType);
		}

		// calc some values
		String uri = 
			ItemHelper.getConfiguredUri(connection, null);
		
		boolean isLocal = ItemHelper.isLocalPath(uri);
		// A trailing separator marks the URI as a directory; INSERT then uses it directly instead
		// of taking its parent path.
		boolean isDirectoryUri = ItemHelper.endsWithSeparator(uri);
		
		TableSet tableSet = connection.getTableSet(connection.getCatalog(), connection.getSchema(), tableName, true);
		boolean fileExists = tableSet.contains(tableName); 
		String fileUri = null;
		
		// For INSERT in a batch mode, fileUri stays null even if the table exists, so a new file
		// name is generated below; otherwise an explicit URI input wins over the table's other:uri
		// value.
		if (fileExists && (!(kind == StatementType.INSERT && needBatchTransaction) )) {
			ResultTable tableInformation = tableSet.get(tableName);
			fileUri = StringUtil.firstNonEmpty(context.getInput("URI"), tableInformation.getValue("other:uri"));
		}
		
		boolean needHeader;
		
		if (kind == StatementType.INSERT) {
			if (StringUtil.isNullOrEmpty(fileUri)) {
				// A batch mode needs a directory, because each run generates its own file name
				// inside it.
				if (!isDirectoryUri && needBatchTransaction) {
					throw ExceptionHelper.invalidArgument("URI must point to a directory for InsertMode={0}", insertMode); 
				}
				
				String directoryUri = isDirectoryUri ? uri : ItemHelper.getParentPath(uri);
				String fileName = getFileName(context);
				
				// A name without an extension gets the subclass default, e.g. getFileName
				// returning "orders" with default extension "csv" gives "orders.csv".
				if (StringUtil.isNullOrEmpty(StringUtil.getExtension(fileName))) {
					fileName += "." + getDefaultExtension();
				}
				
				fileUri = ItemHelper.joinPath(directoryUri, fileName);
				
				if (!isLocal) {
					fileUri = StringUtil.normalizePath(fileUri);
				}
			}			
			
			// needHeader can only become true here, for a local URI whose InsertMode is none of
			// Overwrite, Batch, FilePerBatch or Create.
			if (isLocal && 
				!StringUtil.containsValue(new String[]{"Overwrite", "Batch", "FilePerBatch", "Create"}, insertMode, true)) {
				
				if (fileExists) {
					// For a table that came from CREATE TABLE, the header depends on whether the
					// file entry actually exists; for any other existing table it is always
					// written.
					boolean createSchemaFile = StringUtil.toBoolean(tableSet.getAttribute(tableName, "other:fromCreateTable"), false);
					
					if (createSchemaFile) {
						needHeader = ItemHelper.entryExists(fileUri, context, localCtx);
					}
					else {
						needHeader = true;
					}
				}
				else {
					needHeader = false;
				}
			}
			else {
				// Create mode fails instead of replacing an entry that already exists at the
				// target URI.
				if (StringUtil.equalsIgnoreCase("Create", insertMode)) {
					boolean exists = ItemHelper.entryExists(fileUri, context, localCtx);
					
					if (exists) {
						throw ExceptionHelper.create(
							"Directory specified in the URI already contains {0} file with file name: '{1}'. Please update the value of " +
							"the InsertMode connection property.", 
							getDefaultExtension(), tableName);
					}
				}
				
				needHeader = false;
			}
			
			// For a non-local URI the parent directory is created up front so the delegated
			// operation can write the file.
			if (!isLocal) {
				String parent = ItemHelper.getParentPath(fileUri);
				
				if (parent != null && !StringUtil.directoryExists(parent)) {
					StringUtil.createDirectory(parent);
				}
			}
			
		}
		else {
			// UPDATE and DELETE need an existing table; the header is written to the temp copy
			// exactly when the URI is local.
			if (fileExists) {
				needHeader = isLocal;
			}
			else {
				throw ExceptionHelper.newException(ErrorDetail.fromMessage("A table could not be found that matches {0}.", tableName).build());
			}
		}

		// now execute the query
		String localUriPath = null;
		QueryExecutor2 reader = null;
		ResultSetReader writer = null;
		ResultDescriptor resultDescriptor = null;
		
		try {
			if (isLocal) {
				// The temp name joins the temp directory, the target file name and "_" plus a
				// unique id, so runs on the same file do not collide.
				localUriPath = StringUtil.combinePath(StringUtil.getTempDirectory(), StringUtil.getFileName(fileUri)) + "_" + StringUtil.getUniqueId();
				Stream out = StreamFactory.open(localUriPath, true);

				reader = new QueryExecutor2(context, localCtx, fileUri);
				reader.setOutputStream(out);

				writer = reader.getReader();
				resultDescriptor = new ResultDescriptor(reader.getColumns(), reader.getOptions());

				try {
					// write the header first when it is needed
					if (needHeader) {
						writer.writeHeader(resultDescriptor);
					}
				} finally {
					// The stream is closed even if the header write fails, because the delegated
					// operation later reopens the temp file by its path.
					out.close();
				}
			}

			// With a local URI, every stream URI below points at the temp path; otherwise they all
			// point at the resolved file URI.
			localCtx.setAttr("URI", isLocal ? localUriPath : fileUri);
			
			if (kind != StatementType.INSERT) {
				// Only UPDATE and DELETE read existing content, so INSERT gets no InputStreamURI.
				localCtx.setAttr("InputStreamURI", isLocal ? localUriPath : fileUri);
			}

			localCtx.setAttr("OutputStreamURI", isLocal ? localUriPath : fileUri);
			// These two attributes make the delegated operation use the URI set here instead of
			// resolving it again from table info.
			localCtx.setAttr("GetUriFromTableInfo", "false");
			localCtx.setAttr("ConnectionType", "local");
			
			// let RSB finish processing as if this is a local file operation, the results will be stored to localUriPath
			context.call(getOperationFor(kind), localCtx);
			
			if (isLocal) {
				// we just finished processing so lets send the data back to where its supposed to be
				final String finalLocalUriPath = localUriPath;
				final ResultSetReader finalWriter = writer;
				final ResultDescriptor finalResultDescriptor = resultDescriptor;
				
				// The upload runs only after the delegated operation returns, so the temp file
				// holds the complete result.
				TransferHelper.run(reader, () -> {
					FileInputStream fis = null;
					
					try {
						fis = new FileInputStream(finalLocalUriPath);
						finalWriter.upload(finalResultDescriptor, fis);
					}
					finally {
						if (fis != null) fis.close();
					}
				});
			}
		}
		catch (Exception ex) {
			String message = StringUtil.getErrorMessage(ex);
			connection.getLogger().log(3, LogCategory.STORAGE, ex);
			
			// Tables configured to report errors get failed result rows instead of an exception.
			if (ConfigParser.reportsErrors(table)) {
				reportError(context, message);
			}
			else {
				throw ExceptionHelper.asRsbExceptionDefault(ex);
			}
		}
		finally {
			// The writer is closed before the temp file is deleted; localUriPath is non-null only
			// for a local URI.
			if (writer != null) writer.close();
			if (localUriPath != null) StringUtil.deleteFile(localUriPath);
		}
	}
	
	@Override
	public String info() {
		// No operation descriptor is provided.
		return null;
	}

	//////////////////////////////////////////////////////////////
	// new abstract members
	
	protected abstract RSBOperation getInsertOperation();
	protected abstract RSBOperation getUpdateOperation();
	protected abstract RSBOperation getDeleteOperation();
	
	protected abstract String getDefaultExtension();
	protected abstract String getMimeType();
	protected abstract String getFileName(RSBContext context) throws RSBException;
	
    /**
     * Maps the statement kind to the matching subclass operation; any other kind yields null.
     */
    private RSBOperation getOperationFor(StatementType kind) {
    	if (kind == StatementType.INSERT) {
        	return getInsertOperation();
    	}
    	else if (kind == StatementType.UPDATE) {
    		return getUpdateOperation();
    	}
    	else if (kind == StatementType.DELETE) {
    		return getDeleteOperation();
    	}
    	else {
    		return null;
    	}
    }

    /**
     * Fills the result table with one failed row for each row that the stored result already
     * counts. The result table name comes from the configured result table name or else the query
     * table's name. With 3 counted rows and columns AffectedRows, Success, ErrorMessage, Id, three
     * rows are added and each gets "0", "false", msg, null. With zero counted rows nothing is
     * written.
     */
    private static void reportError(RSBContext context, String msg) throws RSBException {
    	// fill the result rows with the error information
    	try {
    		Connection2 connection = (Connection2)context.getObject("connection");
   			TableStore tableStore = connection.getTableStore();
        	SqlStatement ps = (SqlStatement)context.getObject("query");
        	TableRef resultTable = TableRef.fromName(StringUtil.firstNonEmpty(ConfigParser.getResultTableName(ps.getTable()), ps.getTable().getName()));
        	final int affectedRows = tableStore.getResult(resultTable.getQualifiedName()).getRowCount();
    		
            if (affectedRows > 0) {
        		RowWriter writer = tableStore.getWriter();
        		List cols = tableStore.getColumns();

        		// initialize number of rows
        		for (int i = 0; i < affectedRows; i++) {
        			// The rows are added first, and the same value vector is then written once per
        			// row in the loop below.
        			writer.addRow();
        		}

        		Vector rowVals = new Vector(cols.size());
        		
        		for (ColumnDefinition col : (List<ColumnDefinition>) cols) {
        			String name = col.getName();
        			String val = null;
        			
        			if (name.equals("AffectedRows")) { 
        				val = "0";
        			}
        			else if (name.equals("Success")) { 
        				val = "false";
        			}
        			else if (name.equals("ErrorMessage")) { 
        				val = msg;
        			}

        			// Columns with other names get null, so the vector always holds one value per
        			// column, in column order.
        			rowVals.add(val);
        		}
        		
        		for (int i = 0; i < affectedRows; i++) {
        			writer.writeValues(rowVals);
        		}    			
        	}
        }
        catch (Exception ex) {
            throw ExceptionHelper.asRsbExceptionDefault(ex);
        }
    }
}
