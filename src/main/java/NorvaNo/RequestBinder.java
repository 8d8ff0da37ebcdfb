/*
 * Turns a query's where clause and column defaults into HTTP request parts: query parameter pairs,
 * URI path values, headers and pseudocolumn values. The constructor does the work in a fixed
 * order. It walks the condition tree into filters, fills in column defaults, and then writes
 * pseudocolumns onto the item. Each filter routes its values through addFilter into one of three
 * stores, chosen by the form of the parameter name. Callers then use applyParams, applyHeaders,
 * expandUri and expandTemplates to copy those stores onto an item, and reset empties them so the
 * binder can be reused.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import NorvaNo.ConfigParser.ValueKind;
import rssbus.RSBException;
import rssbus.RSBItem;

class RequestBinder {

	private ColumnList schema;
	private Session context;
	private ClauseBase config;
	private RSBItem item;

	/**
	 * Query parameter pairs, kept in the order they were added; duplicate names are kept.
	 */
	private List<ParamPair> params = new ArrayList<ParamPair>();
	/**
	 * Keyed by the full placeholder including braces, such as "{id}", so that getPathValue and URI
	 * expansion must look up the braced form.
	 */
	private HashMap<String,String> pathValues;
	/**
	 * Keyed by the header name with the "header-" prefix already removed.
	 */
	private HashMap<String,String> headers;
	/**
	 * Pseudocolumn values keyed by normalized column name; created lazily by whichever step first
	 * records one.
	 */
	private HashMap<String,String> pseudoColumns;
	/**
	 * Created lazily by the first addFilter call, with that call's column.
	 */
	private FilterBuilder filters;

	public RequestBinder(ClauseBase config, ColumnList schema, Session session, RSBItem item) throws RSBException {
		this.config = config;
		this.context = session;
		this.schema = schema;
		this.item = item;

		// Converts the where conditions into url parameters.
		if (!collectCondition(config.getWhereCondition())) {
			// Drop all parameters if a non-convertible condition exists.
			params.clear();
		}
		// Runs after collectCondition so that pseudocolumn values from "=" comparisons are already
		// recorded; the containsKey check in applyDefaults then keeps them over the defaults.
		applyDefaults(item, schema);

		// For pseudocolumns, the reflectedelementname# and reflectedelementvalue# fields carry
		// the name and value of each pseudocolumn.
		applyPseudoColumns(item);

		RequestFinalizer.apply(item, schema, config);
	}

	/**
	 * Empties every store but keeps the maps and builder allocated, so later calls reuse the same
	 * objects.
	 */
	public void reset() {
		this.params.clear();
		if (this.filters != null) this.filters.clear();

		if (this.pathValues != null) this.pathValues.clear();
		if (this.headers != null) this.headers.clear();
		if (this.pseudoColumns != null) this.pseudoColumns.clear();
	}

	/**
	 * The key must include the braces, for example "{id}" rather than "id".
	 */
	public String getPathValue(String key) {
		if (this.pathValues != null && this.pathValues.containsKey(key)) {
			return this.pathValues.get(key);
		} else {
			return null;
		}
	}

	/**
	 * For each column with an info:default, a filter column gets a default "=" filter only when
	 * the request has no value for it. When the request value equals the default, it is added with
	 * replaceDefault so an existing filter on that column wins. A different request value adds
	 * nothing here.
	 */
	private void applyDefaults(RSBItem req, ColumnList schema) throws RSBException {
		for (Column col : schema.getColumns()) {

			if (col == null) {
				continue;
			}
			String defaultValue = col.getProperty("info:default");

			if (StringUtil.isNullOrEmpty(defaultValue)) {
				// No default value for parameter / column found
				continue;
			}

			if (!StringUtil.isNullOrEmpty(col.getProperty("other:filter"))) {
				String reqValue = req.getAttr(col.getName());
				if (reqValue == null) {
					addFilter(col, "=", defaultValue);
				} else if (reqValue.equals(defaultValue)) {
					addFilter(col, "=", reqValue, true);
				}
			}

			// Pad out remaining values unless they've been set, even if no filter or value set in req
			if (StringUtil.toBoolean(col.getProperty("other:pseudocolumn"), false)) {
				// Pad out the value if no other value is found
				String colName = StringUtil.normalizeName(col.getName());
				if (this.pseudoColumns == null) {
					this.pseudoColumns = new HashMap<String,String>();
				}
				if (!this.pseudoColumns.containsKey(colName)) {
					this.pseudoColumns.put(colName, defaultValue);
				}
			}
		}
	}

	/**
	 * Each pseudocolumn sets one name/value attribute pair; order follows HashMap iteration, not
	 * insertion.
	 */
	private void applyPseudoColumns(RSBItem req) throws RSBException {
		if (this.pseudoColumns != null) {
			for (String key : this.pseudoColumns.keySet()) {
				req.setAttr("reflectedelementname#", key);
				req.setAttr("reflectedelementvalue#", this.pseudoColumns.get(key));
			}
		}
	}

	/**
	 * Example: ["1","2","3"] with ";" gives "1;2;3"; an empty list gives "".
	 */
	private String join(List<String> list, String delimiter) {
		int i = 0;
		StringBuilder sb = new StringBuilder();
		for (String item : list) {
			if (i == 0) {
				sb.append(item);
			} else {
				sb.append(delimiter);
				sb.append(item);
			}
			i++;
		}
		return sb.toString();
	}

	/**
	 * Only "=" comparisons on columns flagged other:pseudocolumn are recorded, and a later one for
	 * the same name overwrites an earlier one. Any exception, such as a null comparison operator
	 * text, is swallowed so condition collection continues.
	 */
	private void recordPseudoColumn(Column column, ValueHolder value, Comparison comparison) {

		try {
			if (column != null && (StringUtil.toBoolean(column.getProperty("other:pseudocolumn"), false) && comparison.getOperatorText().equals("="))) {
				String colName = StringUtil.normalizeName(column.getName());
				if (this.pseudoColumns == null) {
					this.pseudoColumns = new HashMap<String,String>();
				}
				this.pseudoColumns.put(colName, value.getText());
			}
		} catch (Exception ex) {
			// Silently ignore errors
		}
	}

	/**
	 * Finds the column whose other:filter mapping binds "{parameter}". Example: parameter "id"
	 * matches a mapping ending in "{id}", or one where "{id}" is followed by ":=" once spaces are
	 * removed, and that column's name is returned. Failing any mapping, a column whose name
	 * matches returns the parameter itself; otherwise it throws.
	 */
	private String findColumnFor(ColumnList schema, String parameter) throws RSBException {
		boolean expectSetColumn = false;
		String _parameter = "{" + parameter + "}";
		int mappingLen = _parameter.length();

		for (Column col : schema.getColumns()) {
			String mapping = StringUtil.valueOrDefault(col.getProperty("other:filter"), "");
			if (!StringUtil.isNullOrEmpty(mapping)) {
				mapping = mapping.trim();

				if (mapping.contains(_parameter)) {
					int pos = mapping.indexOf(_parameter);
					if (mapping.length() == (pos + mappingLen)) {
						// Last entry, this parameter corresponds directly to the column;
						return col.getName();
					} else if(mapping.substring(pos + mappingLen).replace(" ", "").startsWith(":=")) {
						// Set operator found for the parameter
						return col.getName();
					}
				}
			}
			if (StringUtil.sameName(parameter, col.getName())) {
				expectSetColumn = true;
			}
		}
		if (expectSetColumn) {
			return parameter;
		} else {
			throw new RSBException("Httpadoutils", "No column mapping found for " + _parameter);
		}
	}

	/**
	 * Returns false when the tree holds something that cannot become parameters: a non-And logical
	 * node or an unsupported operator. The constructor then drops all params. Comparisons that
	 * resolve but cannot be mapped, such as column-to-column or no column at all, return true and
	 * are simply skipped.
	 */
	private boolean collectCondition(AbstractQueryNode visitable) throws RSBException {
		// Converts supported conditions into filters
		if (visitable instanceof LogicalCondition) {
			LogicalCondition logicalCond = (LogicalCondition)visitable;
			if (logicalCond.getOperator().equals(LogicalOperator.And)) {
				// && short-circuits, so once the left side fails the right side is never visited.
				return collectCondition(logicalCond.getLeft()) && collectCondition(logicalCond.getRight());
			}
			return false; // Only And conditions are collected
		} else if (visitable instanceof LogicalCondition) {
			collectCondition(((LogicalCondition)visitable).getLeft());
		} else if (visitable instanceof Comparison) {
			Comparison comparison = (Comparison)visitable;
			Operator op = comparison.getOperator();
			if (!isComparison(op)) {
				// Unsupported operator
				return false;
			}

			Column column = null;
			boolean addModifier = true;
			String value = null;

			ValueHolder left = new ValueHolder();
			ValueHolder right = new ValueHolder();

			// An operand pair that cannot be resolved is skipped rather than treated as failure.
			if (!ConfigParser.resolveOperands(comparison, left, right, this.schema, op, "")) {
				return true;
			}

			if (left.kind == ValueKind.COLUMN || left.kind == ValueKind.PSEUDOCOLUMN) {
				if (right.kind == ValueKind.COLUMN || right.kind == ValueKind.PSEUDOCOLUMN) {
					// Comparisons between 2 columns are not supported in API. Ignoring.
					return true;
				} else {
					column = ConfigParser.findColumn(left.value, this.schema);
					recordPseudoColumn(column, right, comparison);

					if (right.kind == ValueKind.LIST) {
						String delimiter = StringUtil.valueOrDefault(column.getProperty("inDelimiter"), ",");
						// With inDelimiter "multi", each list item becomes its own filter using
						// the comparison's operator, and the single combined filter below is
						// suppressed.
						if (delimiter.equals("multi")) {
							addModifier = false;

							String operator = comparison.getOperatorText();
							for (String item : right.getValues()) {
								addFilter(column, operator, item);
							}
						} else {
							// Otherwise the list collapses into one value, e.g. IN (1, 2) with
							// delimiter "," becomes "1,2".
							value = join(right.getValues(), delimiter);
						}
					} else {
						value = right.value;
					}
				}
			} else {
				// Mirror of the branch above for a literal on the left and a column on the right.
				if (right.kind == ValueKind.COLUMN || right.kind == ValueKind.PSEUDOCOLUMN) {
					column = ConfigParser.findColumn(right.value, this.schema);
					recordPseudoColumn(column, left, comparison);

					if (left.kind == ValueKind.LIST) {
						String delimiter = StringUtil.valueOrDefault(column.getProperty("inDelimiter"), ",");
						if (delimiter.equals("multi")) {
							addModifier = false;
							
							String operator = comparison.getOperatorText();
							for (String item : left.getValues()) {
								addFilter(column, operator, item);
							}
						} else {
							value = join(left.getValues(), delimiter);
						}
					} else {
						value = left.value;
					}
				} else {
					// Neither side is a column. Ignoring.
					return true;
				}
			}

			if (addModifier) {
				addFilter(column, comparison.getOperatorText(), value);
			}
		}
		return true;
	}

	private void addFilter(Column column, String operator, String value) throws RSBException {
		addFilter(column, operator, value, false);
	}

	/**
	 * The filter builder maps the column and operator to zero or more parameter names, then
	 * formats the value once for all of them. The name's form picks the store: "{x}" goes to
	 * pathValues, "header-X" to headers under "X", anything else to params.
	 */
	private void addFilter(Column column, String operator, String value, boolean replaceDefault) throws RSBException {

		if (this.filters == null) {
			this.filters = new FilterBuilder(column);
		} else {
			// replaceDefault is only checked once the builder exists; the very first filter is
			// always added.
			if (replaceDefault) {
				if (this.filters.hasColumn(column)) {
					// The column already has a filter; keep it
					return;
				}
			}
			this.filters.addColumn(column);
		}

		// Add operator to the value
		if (operator.equals("!=")) {
			// "!=" is normalized to "<>" before the parameter names are looked up, so mappings
			// only need the "<>" form.
			operator = "<>";
		}

		// Gets the parameter that corresponds to this filter
		Vector<String> paramNames = filters.getParamNames(column.getName(), operator);

		// Gets the formatted value
		String paramValue = filters.formatValue(column.getName(), value);

		if (paramNames != null && paramNames.size() > 0) {

			for (String paramName : paramNames) {
				// Apply params & headers
				if (paramName.startsWith("{") && paramName.endsWith("}")) {
					if (this.pathValues == null) {
						this.pathValues = new HashMap<String,String>();
					}
					this.pathValues.put(paramName, paramValue);
				} else if(paramName.startsWith("header-")) {
                    if (this.headers == null) {
                        this.headers = new HashMap<String,String>();
                    }
                    this.headers.put(paramName.substring("header-".length()), paramValue);
                } else {
                    this.params.add(new ParamPair(paramName, paramValue));
                }
			}
		}
	}

	private static boolean isComparison(Operator op) {
		return op == Operator.BIGGER
			|| op == Operator.LIKE
			|| op == Operator.IN
			|| op == Operator.NOT_IN
			|| op == Operator.SMALLER
			|| op == Operator.BIGGER_EQUAL
			|| op == Operator.IS_NOT
			|| op == Operator.IS
			|| op == Operator.SMALLER_EQUAL
			|| op == Operator.EQUAL
			|| op == Operator.NOT_EQUAL
			|| op == Operator.IN;
	}

	/**
	 * Writes each pair as a paramname#/paramvalue# attribute pair, in insertion order.
	 */
	public void applyParams(RSBItem item) throws RSBException {
		for(ParamPair pair : params) {
			item.setAttr("paramname#", pair.name);
			item.setAttr("paramvalue#", pair.value);
		}
	}

	/**
	 * Header order follows HashMap iteration.
	 */
	public void applyHeaders(RSBItem item) throws RSBException {
        if (this.headers != null) {
            for (String key : this.headers.keySet()) {
	            item.setAttr("header:name#", key);
	            item.setAttr("header:value#", this.headers.get(key));
            }
        }
    }

	/**
	 * Replaces each "{name}" in every uri attribute, matching non-greedily so "{a}/{b}" yields two
	 * placeholders. A filter-bound path value is used first; failing that, the item's own
	 * attribute named by the inner name is used. Example: pathValues {"{id}"→"5"} turns
	 * "/users/{id}" into "/users/5" (escaped). With neither value present, the error names the
	 * column that findColumnFor resolves.
	 */
	public void expandUri(RSBItem item, ColumnList schema) throws RSBException {
		for(int i = 0; i < item.getAttrCount("uri"); i++) {
			String uri = item.getAttr("uri", i);

			Pattern pathPattern = Pattern.compile("(\\{.*?\\})");
			Matcher pathMatcher = pathPattern.matcher(uri);
			while(pathMatcher.find()) {

				String fullParamName = pathMatcher.group(1);
				String columnName = fullParamName.substring(1, fullParamName.length() - 1);

				// Empty braces are rejected before the try, so this exception is not rewrapped.
				if (fullParamName.length() == 2) {
					throw new RSBException("HttpAdoUtils", "Invalid URI: cannot contain empty braces {}");
				}

				try {
					String pathValue = this.getPathValue(fullParamName);
					if (pathValue != null) {
						// String.replace changes every occurrence of the placeholder, so later
						// matches of the same name find nothing left to replace.
						uri = uri.replace(fullParamName, StringUtil.escape(pathValue));
					} else {
						if (!StringUtil.isNullOrEmpty(item.getAttr(columnName))) {
							uri = uri.replace(fullParamName, StringUtil.escape(item.getAttr(columnName)));
						} else {
							throw new RSBException("HttpAdoUtils", "The parameter " + findColumnFor(schema, columnName) + " is required to be set for this operation.");
						}
					}
				} catch (Exception ex) {
					// Every failure inside, including the required-parameter error and
					// findColumnFor's own exception, is rewrapped keeping only its message.
					throw new RSBException("HttpAdoUtils", ex.getMessage(), ex);
				}
			}
			item.setAttr("uri", uri, i);
		}
	}

	/**
	 * Same substitution rules as expandUri, applied to each string in content and written back in
	 * place.
	 */
	public void expandTemplates(List<String> content, RSBItem item, ColumnList schema) throws RSBException {
		for(int i = 0; i < content.size(); i++ ) {
			String template = content.get(i);
			Pattern pathPattern = Pattern.compile("(\\{.*?\\})");
			Matcher pathMatcher = pathPattern.matcher(template);
			while (pathMatcher.find()) {

				String fullParamName = pathMatcher.group(1);
				String columnName = fullParamName.substring(1, fullParamName.length() - 1);

				if (fullParamName.length() == 2) {
					throw new RSBException("HttpAdoUtils", "Invalid URI: cannot contain empty braces {}");
				}

				try {
					String pathValue = this.getPathValue(fullParamName);
					if (pathValue != null) {
						template = template.replace(fullParamName, StringUtil.escape(pathValue));
					} else {
						if (!StringUtil.isNullOrEmpty(item.getAttr(columnName))) {
							template = template.replace(fullParamName, StringUtil.escape(item.getAttr(columnName)));
						} else {
							throw new RSBException("HttpAdoUtils", "The parameter " + findColumnFor(schema, columnName) + " is required to be set for this operation.");
						}
					}
				} catch (Exception ex) {
					throw new RSBException("HttpAdoUtils", ex.getMessage(), ex);
				}
			}
			content.set(i, template);
		}
	}
}
