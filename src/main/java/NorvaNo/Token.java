/*
 * An immutable lexical token holding its text, kind, quoted flag and optional prefix and suffix.
 * Shared constants cover punctuation, operators, the NULL keyword, the ? parameter and an empty
 * identifier. Equality ignores letter case as well as the quoted, prefix and suffix fields, and
 * hashCode follows the same rule by lower-casing the text.
 */
package NorvaNo;

public final class Token {
    public final TokenType type;
    public final String text;
    public final boolean quoted;
    public final String prefix;
    public final String suffix;
    /**
     * An identifier with empty text, which isEmpty compares against, so any identifier token with
     * empty text counts as empty.
     */
    public static final Token EMPTY         =   new Token("", TokenType.Identifier);
    public static final Token NULL_KEYWORD  =   new Token("NULL", TokenType.Null);
    public static final Token PARAMETER     =   new Token("?", TokenType.Parameter);
    public static final Token ESC_INITIATOR =   new Token("{", TokenType.ESCInitiator);
    public static final Token ESC_TERMINATOR =  new Token("}", TokenType.ESCTerminator);
    public static final Token OPEN_PAREN    =   new Token("(", TokenType.Open);
    public static final Token CLOSE_PAREN   =   new Token(")", TokenType.Close);
    public static final Token DOT           =   new Token(".", TokenType.Dot);
    public static final Token EQUALS       =   new Token("=", TokenType.Operator);
    public static final Token GREATER_THAN  =   new Token(">", TokenType.Operator);
    public static final Token GREATER_EQUAL  =  new Token(">=", TokenType.Operator);
    public static final Token LESS_THAN     =   new Token("<", TokenType.Operator);
    public static final Token LESS_EQUAL     =   new Token("<=", TokenType.Operator);
    public static final Token NOT_EQUAL     =   new Token("!=", TokenType.Operator);
    public static final Token CONCAT        =   new Token("||", TokenType.Operator);
    public static final Token LESS_GREATER  =   new Token("<>", TokenType.Operator);
    public static final Token NULL_SAFE_EQUAL = new Token("<=>", TokenType.Operator);
    public static final Token DOUBLE_EQUAL =    new Token("==", TokenType.Operator);
    public static final Token PLUS =            new Token("+", TokenType.Operator);
    public static final Token MINUS =           new Token("-", TokenType.Operator);
    public static final Token STAR =            new Token("*", TokenType.Operator);
    public static final Token SLASH =           new Token("/", TokenType.Operator);
    public static final Token PERCENT =         new Token("%", TokenType.Operator);
    public static final Token BANG =            new Token("!", TokenType.Operator);
    public static final Token PIPE =            new Token("|", TokenType.Operator);
    
    public Token(String text, TokenType type) {
        this(text, false, null, null, type);
    }
    
    public Token(String text, boolean quoted, String prefix, String suffix, TokenType type) {
        this.type = type;
        this.text = text;
        this.quoted = quoted;
        this.prefix = prefix;
        this.suffix = suffix;
    }
    
    public boolean isEmpty() {
        return equals(EMPTY);
    }
    
    public String toString() {
        return text;
    }
    
    /**
     * Only an unquoted identifier matches, ignoring case: SELECT matches select, but a quoted
     * select does not.
     */
    public boolean matchesIdentifier(String identifier) {
        if ( type != TokenType.Identifier )
            return false;
        if ( quoted )
            return false;
        return text.equalsIgnoreCase(identifier);
    }
    
    public int hashCode() {
        int r = 7;
        r = 97 * r + type.hashCode(); 
        r = 97 * r + text.toLowerCase().hashCode();
        return r;
    }
    
    public boolean equals(Object obj) {
        if ( obj instanceof Token ) {
            Token token = (Token)obj;
            // The non-short-circuit & evaluates both sides, and the result is the same as with &&.
            return text.equalsIgnoreCase(token.text) & token.type == type;
        } else if ( obj instanceof String ) {
            String token = (String)obj;
            return text.equalsIgnoreCase(token);
        } else {
            return false;
        }
    }
    
    public boolean matchesText(String text) {
        return this.text.equalsIgnoreCase(text);
    }
    
    public boolean isEqualTo(Object obj) {
        return this.equals(obj);
    }
    
    public boolean isParameter() {
        return equals(Token.PARAMETER)
                || type == TokenType.Parameter
                || type == TokenType.Identifier && text.startsWith("@") && !quoted;
    }
}
