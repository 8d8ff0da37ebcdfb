package NorvaNo;

import java.util.Vector;

import rssbus.RSBException;

public class HtmlTableWriter extends ODataColumnMapper {
	private boolean tableStarted = false;
	private boolean excludeRss = false;
	private boolean htmlStarted = false;
	private Vector selectedColumns = null;
	private Vector allColumns = null;
	private StringBuffer output = new StringBuffer();

	/**
	 * Builds the HTML markup for the column-name row.
	 *
	 * In restricted mode the column names come from getColumnNames(), otherwise from the data table. Columns in
	 * the rss namespace are skipped when they are excluded, and columns missing from the selection are skipped.
	 * The remaining columns are tracked and written as header cells.
	 *
	 * @param dataTable Data for which column info is collected
	 * @return HTML markup for column info
	 * @throws RSBException
	 */
	private String buildHeaderRow(AttributeMap dataTable) throws RSBException {
		final StringBuilder fieldHeaderXml = new StringBuilder();

		fieldHeaderXml.append("<tr>");
		if (restricted) {
			allColumns = getColumnNames();
		} else {
			// Non-restricted mode lists every column of the first table processed. Later tables
			// reuse that header.
			allColumns = dataTable.listAttrs((String) null, false);
		}
		for (int i = 0; i < allColumns.size(); ++i) {
			final String sc = (String) allColumns.elementAt(i);
			final AttributeName ci = FormatterNames.getColumnInfo(sc);
			if (ci == null) {
				continue;
			}
			if (ci.namespace != null && ci.namespace.equals("rss") && excludeRss) {
				continue;
			}
			// An empty select map, or one holding "*", lets every column through.
			if (selectMap.size() != 0 && !selectMap.containsKey(ci.name) && !selectMap.containsKey("*")) {
				continue;
			}
			// selectedColumns fixes the column order for every data row, so it must be filled
			// before buildDataRow runs.
			selectedColumns.add(sc);
			appendHeaderCell(fieldHeaderXml, ci);
		}
		fieldHeaderXml.append("</tr>\n");
		return fieldHeaderXml.toString();
	}

	 private void appendHeaderCell(final StringBuilder sb, final AttributeName ci) {
		 String headerLabel = ci.name;
		 // Unless everything is selected, the header shows the source name and falls back to the
		 // column name when that is empty.
		 if (!this.selectAll) {
			 headerLabel = StringUtil.defaultIfEmpty(getSourceName(ci.name), headerLabel);
		 }
		 sb.append("<th>").append(StringUtil.escapeHtml(headerLabel)).append("</th>");
	 }

	/**
	 * Builds the HTML markup for a data row.
	 *
	 * The columns collected by buildHeaderRow() are used to read values from the data table, which are written
	 * as data cells.
	 *
	 * @param dataTable Data for which the HTML markup is generated
	 * @return HTML markup for the data row
	 * @throws RSBException
	 */
	private String buildDataRow(AttributeMap dataTable) throws RSBException {
		final StringBuilder dataRowXml = new StringBuilder();
		dataRowXml.append("<tr>");
		for (int i = 0; selectedColumns != null && i < selectedColumns.size(); ++i) {
			final String sc = (String) selectedColumns.elementAt(i);
			String value = formatCell(dataTable, sc);
			dataRowXml.append("<td>").append(StringUtil.escapeHtml(value)).append("</td>");
		}
		dataRowXml.append("</tr>\n");
		return dataRowXml.toString();
	}

	/**
	 * Formats the string value based on the column's format options.
	 *
	 * @param dataTable AttributeMap object of the result.
	 * @param col The RSS column fully qualified name.
	 * @return The formatted value.
	 * @throws RSBException
	 */
	private String formatCell(AttributeMap dataTable, final String col) throws RSBException {
		String fmt = getColumnFormat(col);
		// Multi-valued cells are joined with commas, and commas inside the values are escaped with
		// '/'.
		String value = joinColumnNames(dataTable.getValues(col, true));

		if (!FormatterNames.isBlank(fmt) && !FormatterNames.isBlank(value)) {
			value = formatValue(value, fmt);
		}
		return value;
	}

	private void writeHtmlHead(ContextBuilder context) {
		output.append("<html>\n");
		output.append("<head>\n"
						+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf8\" />" );
		boolean defaultStyles = true;
		if(context != null) {
			AttributeMap profile = context.getItem("_profile");
			if(profile != null) {
				try {
					String url = FormatterNames.normalize(profile.getAttr("htmlcsssheet"));
					// Any failure reading the profile sheet is ignored and the built-in styles are
					// used.
					if(url != null) {
						defaultStyles = false;
						output.append("<link href=\""+ url + "\" rel=\"stylesheet\" type=\"text/css\"></link>");
					}
				} catch(Exception e)  { }
			}
		}
		if(defaultStyles) {
			output.append("<style>table, td, th { font-family:verdana, arial; font-size:.85em; padding: 3; border:1px solid gainsboro; border-collapse: collapse} " +
					"</style>\n");
		}
		output.append("</head>\n");
		output.append("<body>\n");
	}

	@Override
	public void writeRow(ContextBuilder context, AttributeMap table) throws RSBException {
		if(!htmlStarted) {
			writeHtmlHead(context);
			htmlStarted = true;
		}
		if (!tableStarted) {
			output.append("<table>");
			tableStarted = true;
		}
		// The header is built only on the first call, which also creates selectedColumns.
		if (selectedColumns == null) {
			selectedColumns = new Vector();
			output.append(buildHeaderRow(table));
		}
		final String dataRowHtml = buildDataRow(table);

		output.append(dataRowHtml);
		// Streams each processed row to the response at once, then empties the buffer.
		loadColumnInfo(context);
	}

	protected void loadColumnInfo(ContextBuilder context) throws RSBException {
		try {
			byte[] buff = ConsoleEncoder.encode(output.toString());
			if(context.outputStream != null) {
				context.outputStream.write(buff);
				context.outputStream.flush();
			}
			output = new StringBuffer();
		} catch (Exception e) {
			throw new RSBException("rsb:html_repsonse",
				"Unable to write HTML to the response."
				+ "The write failed because of the following error."
				+ ExceptionFormatter.format(e));
		}
	}

	private String joinColumnNames(Vector columnNames) {
		String list = "";

		if (columnNames != null) {
			if (columnNames.size() == 1) {
				list = FormatterNames.normalize((String) columnNames.elementAt(0));
			} else {
				for (int i = 0; i < columnNames.size(); ++i) {
					if (i != 0) list += ',';
					list += FormatterNames.escapeChars((String) columnNames.elementAt(i), new char[] { ',' }, '/');
				}
			}
		}
		return list;
	}

	@Override
    public void bindConfig(ContextBuilder context) throws RSBException {
        super.bindConfig(context);
        // Marks the HTTP response as text/html when the context has a headers table.
        if(context.getItem("_httpheaders")!= null)
        	context.getItem("_httpheaders").setAttr("Content-Type", "text/html");
        if (FormatterNames.getFlag("ex_non_rss", context.options)) excludeRss = true;

	}
}
