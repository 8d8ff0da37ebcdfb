/*
 * Gathers error codes, success codes and error messages from a stream of path/value callbacks and
 * turns them into one exception. The constructor reads the configured paths, splitting each into
 * exact paths or wildcard patterns, and derives a common prefix from the message and code entries.
 * appendTo(path) starts capture at the first path under that prefix. appendTo(path, value) records
 * the values whose paths match until a value arrives at the opening path again. getException pairs
 * codes with messages, drops pairs whose code was also seen as a success code, and returns a
 * matched retry error, a built HTTP error, or null.
 */
package NorvaNo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import rssbus.RSBException;
import rssbus.RSBItem;

public class ErrorResponseParser implements TextAppender {
	
	/**
	 * Set when a retry rule matches a value; ErrorBuilder.build returns it in preference to any
	 * collected message.
	 */
	private RSBException pendingError = null;
	private boolean capturing = false;
	/**
	 * Stays true unless errormessageencoding is set to something other than "json", in which case
	 * values are decoded raw.
	 */
	private boolean jsonEncoded = true;
	/**
	 * Stays null when no message or code paths are configured, so capture then starts at the very
	 * first path.
	 */
	private String errorPathPrefix;
	private String startMarker;
	
	/**
	 * Codes, success codes and messages are kept in arrival order; buildResult pairs codes with
	 * messages by index.
	 */
	private final Vector<String> errorCodes = new Vector<String>();
	  
	private final Vector<String> successCodes = new Vector<String>();
	  
	private final Vector<String> errorMessages = new Vector<String>();
	  
	private final Hashtable<String, Vector<String>> extraMatches = new Hashtable<String, Vector<String>>();
	  
	protected Vector<String> successPaths = new Vector<String>();
	  
	protected Vector<String> errorCodePaths = new Vector<String>();
	  
	protected Vector<String> errorMessagePaths = new Vector<String>();
	  
	private final Hashtable<String, Vector<String>> extraPaths = new Hashtable<String, Vector<String>>();
	  
	protected Vector<String> successValues = new Vector<String>();
	  
	protected Vector<String> errorCodeValues = new Vector<String>();
	  
	protected Vector<String> errorMessageValues = new Vector<String>();
	  
	private final Hashtable<String, Vector<String>> extraValues = new Hashtable<String, Vector<String>>();
	  
	/**
	 * Parallel to retryRules: the key at index i belongs to the rule at index i, and one key may
	 * appear several times.
	 */
	protected Vector<String> retryKeys = new Vector<String>();
	  
	protected Vector<ErrorRetryRule> retryRules = new Vector<ErrorRetryRule>();
	  
	public ErrorResponseParser(final RSBItem rsbItem) throws RSBException {
	    this.parseErrorConfig(rsbItem);
	}
	  
	  public RSBException getException() {
	    return (RSBException)buildResult(new ErrorBuilder());
	  }
	  
	  
	  private Object buildResult(final ErrorSink errorSink) {
		if (this.pendingError != null) {
	      errorSink.setError(this.pendingError);
	    }
	    // With no messages, the sink can only return the pending retry error, or null.
	    if (this.errorMessages.size() == 0) {
	      return errorSink.build();
	    }
	    
	    String statusCode = "500";
	    if (this.errorCodes.size() > 0) {
	      // Iterates over the shorter of the two lists. When there are exactly twice as many codes
	      // as messages, every other code is used: messages m0 and m1 with codes c0 to c3 pair m0
	      // with c0 and m1 with c2.
	      for (int min = Math.min(this.errorCodes.size(), this.errorMessages.size()), i = 0; i < min; ++i) {
	        final String code;
	        if (this.errorMessages.size() * 2 == this.errorCodes.size()) {
	          code = this.errorCodes.get(i * 2);
	        }
	        else {
	          code = this.errorCodes.get(i);
	        }
	        String message = this.errorMessages.get(i);
	        boolean found = false;
	        // A period and a space are added unless the message already ends with a period. For
	        // example, code 404 with "Not found" gives "[404] Not found. ".
	        String prefix = "[" + code + "] " + message + (message.endsWith(".") ? " " : ". ");
	        // Codes reported as success are not errors.
	        for(final String successCode : this.successCodes)
	        {
	        	if(StringUtil.equalsIgnoreCase(code, successCode))
	        	{
	        		found = true;
	        		break;
	        	}
	        }
	        
	        if (!found) {
		      	errorSink.appendMessage(prefix, code, i);
		    }
	        
	      }
	    }
	    else {
	      // Without any codes every message gets status "500". ErrorBuilder receives the bare
	      // message, while other sinks get a "[500] " prefix.
	      for (int i = 0; i < this.errorMessages.size(); ++i) {
	    	String message = this.errorMessages.get(i);
	        String prefix = "";
	        if (!(errorSink instanceof ErrorBuilder))
	        {
	        	prefix = prefix + "[" + statusCode + "] ";
	        }
	        errorSink.appendMessage((prefix + message + (message.endsWith(".") ? " " : ". ")), statusCode, i);
	      }
	    }
	    return errorSink.build();
	  }
	  
	// Starts capturing at the first path under the common error path prefix.
	@Override
	public void appendTo(final StringBuilder stringBuilder) {
	    final String path = stringBuilder.toString();
	    // A null prefix means any path opens capture. The opening path is remembered as the marker
	    // that later closes it.
	    if (!this.capturing && (this.errorPathPrefix == null || path.startsWith(this.errorPathPrefix))) {
	      this.capturing = true;
	      this.startMarker = path;
	    }
	}
	  
	  
	@Override
	public void appendTo(final StringBuilder stringBuilder, final String value) {
		if (!this.capturing) {
	      return;
	    }
	    final String path = stringBuilder.toString();
	    if (value != null) {
	      this.matchErrorLine(path, value);
	    }
	    // The value at the marker path is recorded before capture ends; a later appendTo(path)
	    // under the prefix can reopen capture.
	    if (path.equals(this.startMarker)) {
	      this.capturing = false;
	    }
	}
	  
	private void matchErrorLine(final String key, final String value) {
		if (this.retryKeys != null && this.retryKeys.contains(key)) {
	        // Visits every rule registered under this key. The first rule whose value matches sets
	        // the pending error, with code 262149 and category HTTP.
	        for (int indexOf = this.retryKeys.indexOf(key); indexOf < this.retryKeys.size() && indexOf != -1; indexOf = this.retryKeys.indexOf(key, indexOf + 1)) {
	          final ErrorRetryRule retryRule = this.retryRules.get(indexOf);
	          if (retryRule.matches(value)) {
	            this.pendingError = ExceptionHelper.newExceptionWithInfo(new ErrorDetail.Builder().message(value).category(ErrorCategory.HTTP).code(262149).build(), retryRule);
	            break;
	          }
	        }
	    }
		
		// Empty values are never recorded, although the retry check above still ran for them.
		if (value.length() > 0) {
			// These checks are independent, so a value whose path matches several lists is added
			// to each of them.
			if (!StringUtil.isNullOrEmpty(findMatch(key, this.errorCodePaths, this.errorCodeValues))) {
		      if (this.jsonEncoded) {
		        this.errorCodes.add(StringUtil.decodeJson(value));
		      }
		      else {
		        this.errorCodes.add(StringUtil.decodeRaw(value));
		      }
		    }
			if (!StringUtil.isNullOrEmpty(findMatch(key, this.successPaths, this.successValues))) {
		      if (this.jsonEncoded) {
		        this.successCodes.add(StringUtil.decodeJson(value));
		      }
		      else {
		        this.successCodes.add(StringUtil.decodeRaw(value));
		      }
		    }
			
			if (!StringUtil.isNullOrEmpty(findMatch(key, this.errorMessagePaths, this.errorMessageValues))) {
		      if (this.jsonEncoded) {
		        this.errorMessages.add(StringUtil.decodeJson(value));
		      }
		      else {
		        this.errorMessages.add(StringUtil.decodeRaw(value));
		      }
		    }
			
			if (this.extraPaths.size() > 0) {
				Enumeration<String> keys = extraPaths.keys();
				while(keys.hasMoreElements())
				{
					final String name = keys.nextElement();
					// Entries in extraMatches are created on the first match for a name and then
					// appended to.
					final String match = findMatch(key, this.extraPaths.get(name), this.extraValues.get(name));
			          if (!StringUtil.isNullOrEmpty(match)) {
			            if (!this.extraMatches.containsKey(name)) {
			              this.extraMatches.put(name, new Vector<String>());
			            }
			            if (this.jsonEncoded) {
			              this.extraMatches.get(name).add(StringUtil.decodeJson(value));
			            }
			            else {
			              this.extraMatches.get(name).add(StringUtil.decodeRaw(value));
			            }
			          }
					
				}
				 
			}
			
		}
	}

	  
	private static String escapeWildcards(final String path) {
	    // Configured "*" wildcards are rewritten to "%" before being stored or matched.
	    return path.replaceAll("\\*", "%");
	}
	  
	private static String findMatch(final String path, final Vector<String> paths, final Vector<String> patterns) {
		// Exact paths are compared first, ignoring case; only then are the wildcard patterns
		// tried.
		for (final String candidate : paths) {
	      if (StringUtil.equalsIgnoreCase(candidate, path)) {
	        return candidate;
	      }
	    }
		for (final String pattern : patterns) {
	      if (StringUtil.matchesWildcard(pattern, path)) {
	        return pattern;
	      }
	    }
	    return null;
	}
	  
	  private void parseErrorConfig(final RSBItem rsbItem) throws RSBException {
	    if (rsbItem.getAttrCount("errormessagepath") > 0) {
	      for (int i = 0; i < rsbItem.getAttrCount("errormessagepath"); ++i) {
	    	addPath(rsbItem.getAttr("errormessagepath", i), this.errorMessagePaths, this.errorMessageValues);
	      }
	    }
	    if (rsbItem.getAttrCount("errorcodepath") > 0) {
	      for (int i = 0; i < rsbItem.getAttrCount("errorcodepath"); ++i) {
	    	addPath(rsbItem.getAttr("errorcodepath", i), this.errorCodePaths, this.errorCodeValues);
	      }
	    }
	    if (rsbItem.getAttrCount("successcodepath") > 0) {
	      for (int i = 0; i < rsbItem.getAttrCount("successcodepath") ; ++i) {
	        addPath(rsbItem.getAttr("successcodepath", i), this.successPaths, this.successValues);
	      }
	    }
	    // The prefix is built from message and code entries only, not from success paths, and
	    // patterns are cut at their first wildcard. For example, "/json/error/message" and
	    // "/json/error/code" give "/json/error/", and the trailing slash is then dropped.
	    if (this.errorMessagePaths.size() > 0 || this.errorMessageValues.size() > 0 || this.errorCodePaths.size() > 0 || this.errorCodeValues.size() > 0) {
	      this.errorPathPrefix = commonPrefix(null, this.errorMessagePaths, false);
	      this.errorPathPrefix = commonPrefix(this.errorPathPrefix, this.errorMessageValues, true);
	      this.errorPathPrefix = commonPrefix(this.errorPathPrefix, this.errorCodePaths, false);
	      this.errorPathPrefix = commonPrefix(this.errorPathPrefix, this.errorCodeValues, true);
	    }
	    // Retry rules are built only when the path and value counts are equal. Max retries and
	    // wait time are optional per index and fall back to -1 when unparsable; every rule shares
	    // the single retrymatch value.
	    if (rsbItem.getAttrCount("errorretrypath") > 0 && rsbItem.getAttrCount("errorretryvalue") > 0 && rsbItem.getAttrCount("errorretrypath") == rsbItem.getAttrCount("errorretryvalue"))
	    {
	      final String matchVal = rsbItem.getAttr("retrymatch");
	      for (int j = 0; j < rsbItem.getAttrCount("errorretrypath"); ++j) {
	        ErrorRetryRule rule = new ErrorRetryRule();
	        rule.setPath(rsbItem.getAttr("errorretrypath", j));
	        rule.setValue(rsbItem.getAttr("errorretryvalue", j));
	        if (rsbItem.getAttrCount("errormaxreqretries") > j) {
	          rule.setMaxRetries(StringUtil.parseIntOrDefault(rsbItem.getAttr("errormaxreqretries", j), -1));
	        }
	        if (rsbItem.getAttrCount("errorretrywaittime") > j) {
	          rule.setWaitTime(StringUtil.parseIntOrDefault(rsbItem.getAttr("errorretrywaittime", j), -1));
	        }
	        rule.setMatch(matchVal);
	        this.retryKeys.add(rule.getKey());
	        this.retryRules.add(rule);
	      }
	    }
	    if (!StringUtil.isNullOrEmpty(rsbItem.getAttr("errormessageencoding"))) {
	      this.jsonEncoded = StringUtil.equalsIgnoreCase(rsbItem.getAttr("errormessageencoding"), "json");
	    }
    }
	  
	interface ErrorSink
	{
		void setError(final RSBException error);
		  
		void appendMessage(final String message, final String statusCode, final int index);
		  
		Object build();
	}
	  
	class ErrorBuilder implements ErrorSink
	{
		private RSBException error;
		private final StringBuilder message = new StringBuilder();
		  
		/**
		 * Only the status of the first appended message is kept.
		 */
		private String statusCode = "500";
		  
		private ErrorBuilder() {}
		  
		@Override
		public void setError(final RSBException error) {
		      this.error = error;
		}
		  
		@Override
		public void appendMessage(final String str, final String status, final int i) {
		      if (this.message.length() == 0) {
		        this.statusCode = status;
		      }
		      this.message.append(str);
		}
		  
		@Override
		public Object build() {
		      if (this.error != null) {
		        return this.error;
		      }
		      if (this.message.length() == 0) {
		        return null;
		      }
		      return ExceptionHelper.newException(new ErrorDetail.Builder().category(ErrorCategory.HTTP).code(262149).message(this.message.toString()).property("http.status_code", this.statusCode).property("exception.code", this.statusCode).build());
		}
	}
	  
	/**
	 * Returns the index of the first '_', '%' or '\\', or the string's length when the path has
	 * none of them.
	 */
	private static int indexOfWildcard(final String path) {
	    for (int i = 0; i < path.length(); ++i) {
	      final char c = path.charAt(i);
	      if (c == '_' || c == '%' || c == '\\') {
	        return i;
	      }
	    }
	    return path.length();
	}
	  
	// Longest common prefix of the paths, cut at the first wildcard when asked.
	private static String commonPrefix(String prefix, final Vector<String> paths, final boolean stopAtWildcard) {
		for (final String path : paths) {
			int length;
			if (stopAtWildcard) {
				length = indexOfWildcard(path);
			}
			else {
				length = path.length();
			}
			// The first path seeds the prefix, cut at its first wildcard when stopAtWildcard is
			// set.
			if (prefix == null) {
				if (length == path.length()) {
					prefix = path;
				}
				else {
					prefix = path.substring(0, length);
				}
			}
			else {
				// Shortens the prefix at the first differing character, then trims it to the
				// compared length when this path is shorter.
				final int min = Math.min(prefix.length(), length);
				for (int j = 0; j < min; ++j) {
					if (prefix.charAt(j) != path.charAt(j)) {
						prefix = prefix.substring(0, j);
						break;
					}
				}
				if (prefix.length() > min) {
					prefix = prefix.substring(0, min);
				}
			}
		}
		if (StringUtil.endsWith(prefix, "/", true)) {
			prefix = prefix.substring(0, prefix.length() - 1);
		}
		return prefix;
	}
	
	  private void addPath(final String path, final Vector<String> paths, final Vector<String> patterns) {
	    final String escaped = escapeWildcards(path);
	    // Paths that still contain a wildcard after escaping go to the pattern list, and all
	    // others go to the exact list.
	    if (StringUtil.hasWildcard(escaped)) {
	      patterns.add(escaped);
	    }
	    else {
	      paths.add(escaped);
	    }
	  }
}
