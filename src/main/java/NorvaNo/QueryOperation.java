/*
 * Holds the query text of a parsed statement: the parsing constructor skips one token, then takes
 * the next token's text, or the text of the token after it when that token is the QUERY keyword.
 */
package NorvaNo;

/**
 * Statement holding a query string, which may be preceded by a QUERY keyword.
 *
 */
public class QueryOperation extends ClauseBase {
    private String query;
  
    public QueryOperation (ScriptContext c) {
      super (c);
    }
    
    public String getQuery() {
      return query;
    }
    
    @Override
    public void process(ScriptVisitor v) throws Exception {
    }
    
    public QueryOperation (Parser lex, ScriptContext c) throws Exception {

      super(c);

      Token token;
      
      lex.readNext();
      
      token = lex.readNext();
  
      if (token.matchesText("QUERY")) {
        token = lex.readNext();
        query = token.text;
        
      }
      else
        query = token.text;
    }

    public Object clone() {
      // Clones without a context, then copies the base state and the query text.
      QueryOperation result = new QueryOperation(null);
      result.copyFrom(this);
      return result;
    }

    @Override
    protected void copyFrom(ClauseBase from) {
      super.copyFrom(from);
      query = ((QueryOperation)from).query;
    }
  }
