package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * The SQL token stream: splits a statement into {@link Token}s and lets the statement parsers walk
 * them with look-ahead and backtracking. The end of the input reads as {@link Token#EMPTY}.
 *
 * <p>The methods carry the names the statement classes call them by: {@link #readNext()} takes
 * the next token, {@link #readRecord()} looks at it without taking it, {@link #setSort(String)}
 * takes a token that must have the given text, {@link #getRowCount()} and
 * {@link #setPosition(int)} save and restore the place in the stream.
 *
 * <p>Lexing: -- and /* *&#47; comments are skipped; words are identifiers (NULL is its own type);
 * [name], "name" and `name` are quoted identifiers; 'text' (and N'text') are strings with ''
 * for a quote; ? is a positional parameter and @name a named one.
 */
public final class Parser {

    private final String text;
    private final List<Token> tokens = new ArrayList<Token>();
    /**
     * starts.get(i) is the offset in text where tokens.get(i) begins; the two lists always change
     * together.
     */
    private final List<Integer> starts = new ArrayList<Integer>();
    /**
     * Index of the next token to take, from 0 to tokens.size().
     */
    private int index;
    /** Index of the token last taken, for error positions. */
    private int touched = -1;
    /** The parameter nodes made while parsing, in the order they appear in the text. */
    private final List<ColumnReference> parameters = new ArrayList<ColumnReference>();

    /**
     * Splits the text into tokens.
     *
     * @throws Exception when a quote or comment is not closed or a character is not SQL.
     */
    public Parser(String text) throws Exception {
        // A null statement is read as empty text, which gives no tokens, so readRecord returns
        // Token.EMPTY.
        this.text = text == null ? "" : text;
        tokenize();
    }

    /**
     * Makes the node of a parameter token: ? becomes ?1, ?2 ... by its place among the ?s, @name
     * keeps its name. The node is remembered in {@link #getParameters()}.
     */
    public ColumnReference newParameter(Token token) {
        String name = token.text;
        if (token.type == TokenType.Parameter) {
            // Counts the ? nodes made so far, so the third ? becomes ?3. @name nodes are not
            // counted.
            int n = 1;
            for (ColumnReference p : parameters) {
                if (p.getName().startsWith("?")) {
                    n++;
                }
            }
            name = "?" + n;
        }
        ColumnReference node = new ColumnReference(name);
        parameters.add(node);
        return node;
    }

    /** The parameter nodes made while parsing, in the order they appear in the text. */
    public List<ColumnReference> getParameters() {
        return parameters;
    }

    /** True when every token has been taken. */
    public boolean isEnd() {
        return index >= tokens.size();
    }

    /** Takes the next token; at the end, returns {@link Token#EMPTY} and stays there. */
    public Token readNext() {
        if (index >= tokens.size()) {
            // Pointing past the last token makes error positions fall at the end of the text
            // (length + 1).
            touched = tokens.size();
            return Token.EMPTY;
        }
        touched = index;
        // The token returned is the one at the old index, which touched records.
        return tokens.get(index++);
    }

    /** The next token without taking it; {@link Token#EMPTY} at the end. */
    public Token readRecord() {
        return lookAhead(0);
    }

    /** The token n places after the next one (0 is the next one), without taking anything. */
    public Token lookAhead(int n) {
        int i = index + n;
        return i < tokens.size() ? tokens.get(i) : Token.EMPTY;
    }

    /** The place in the stream, to come back to with {@link #setPosition(int)}. */
    public int getRowCount() {
        return index;
    }

    /** Goes back (or forward) to a place saved with {@link #getRowCount()}. */
    public void setPosition(int position) {
        index = Math.max(0, Math.min(position, tokens.size()));
        // The token before the restored place counts as the last one taken, for error positions.
        touched = index - 1;
    }

    /**
     * Takes the next token, which must have the given text (case does not matter).
     *
     * @throws Exception naming what was expected and what was found, and where.
     */
    public void setSort(String expected) throws Exception {
        Token token = readNext();
        // A string literal never matches, so 'SELECT' in quotes is not the keyword.
        if (token.type == TokenType.String || !token.matchesText(expected)) {
            if (token.isEmpty()) {
                throw error(ExceptionHelper.format("Expected '{0}' but statement ended prematurely.", expected));
            }
            throw error(ExceptionHelper.format("Expected '{0}' but found '{1}'.", expected, token.text));
        }
    }

    /**
     * Takes the rest of the statement as one token of raw text: the value of a lone string
     * literal, or else the remaining source text as written. Returns
     * {@link Token#EMPTY} when nothing is left.
     */
    public Token readRawToken() {
        if (isEnd()) {
            return Token.EMPTY;
        }
        int last = tokens.size();
        Token first = tokens.get(index);
        String raw;
        // A lone string gives its value ('' already read as '). Otherwise the source text from the
        // next token on is used, with any comments inside it, and trimmed.
        if (last - index == 1 && first.type == TokenType.String) {
            raw = first.text;
        } else {
            int end = last < tokens.size() ? starts.get(last) : text.length();
            raw = text.substring(starts.get(index), end).trim();
        }
        touched = index;
        // The stream is at its end after this, so isEnd() is true.
        index = tokens.size();
        return new Token(raw, false, null, null, TokenType.String);
    }

    /**
     * 1-based character position of the token last taken (before any is taken, the next one;
     * past the end, the length + 1).
     */
    private int getErrorPosition() {
        // When nothing has been taken yet, the start of the next token is used.
        int i = touched < 0 ? index : touched;
        // Past the last token, or with no tokens at all, the position is one past the text.
        if (i >= starts.size()) {
            return text.length() + 1;
        }
        return starts.get(i) + 1;
    }

    /**
     * A syntax error with the given message, naming the position of the token last taken. The
     * caller throws it.
     */
    public Exception error(String message) {
        String full = (message == null ? "Syntax error." : message)
                + " (position " + getErrorPosition() + " in [" + text + "])";
        return ExceptionHelper.create(ErrorCategory.SQL, "{0}", full);
    }

    private Exception lexError(String message, int pos) {
        return ExceptionHelper.create(ErrorCategory.SQL, "{0}",
                message + " (position " + (pos + 1) + " in [" + text + "])");
    }

    /**
     * Every token goes through here, which keeps tokens and starts the same length.
     */
    private void add(Token t, int start) {
        tokens.add(t);
        starts.add(start);
    }

    private void tokenize() throws Exception {
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && i + 1 < n && text.charAt(i + 1) == '-') {
                // A line comment runs to the newline, which is left for the whitespace branch, or
                // to the end of the text.
                while (i < n && text.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
                int end = text.indexOf("*/", i + 2);
                if (end < 0) {
                    throw lexError("Comment is not closed.", i);
                }
                i = end + 2;
            } else if (c == '\'' || ((c == 'N' || c == 'n') && i + 1 < n && text.charAt(i + 1) == '\''
                    && (i == 0 || !isWordChar(text.charAt(i - 1))))) {
                int start = i;
                // Steps over the N; the token text is the value without the prefix or the quotes.
                if (c != '\'') {
                    i++;
                }
                StringBuilder sb = new StringBuilder();
                i++;
                boolean closed = false;
                while (i < n) {
                    char d = text.charAt(i);
                    if (d == '\'') {
                        // Two quotes inside a string stand for one: 'it''s' gives it's.
                        if (i + 1 < n && text.charAt(i + 1) == '\'') {
                            sb.append('\'');
                            i += 2;
                            continue;
                        }
                        closed = true;
                        i++;
                        break;
                    }
                    sb.append(d);
                    i++;
                }
                if (!closed) {
                    // The error names the position of the opening quote (or the N), not the end of
                    // the text.
                    throw lexError("String literal is not closed.", start);
                }
                add(new Token(sb.toString(), true, "'", "'", TokenType.String), start);
            } else if (c == '[' || c == '"' || c == '`') {
                int start = i;
                // [ closes with ], while " and ` close with themselves. A doubled closer is one
                // literal character: [a]]b] gives a]b.
                char close = c == '[' ? ']' : c;
                StringBuilder sb = new StringBuilder();
                i++;
                boolean closed = false;
                while (i < n) {
                    char d = text.charAt(i);
                    if (d == close) {
                        if (i + 1 < n && text.charAt(i + 1) == close) {
                            sb.append(close);
                            i += 2;
                            continue;
                        }
                        closed = true;
                        i++;
                        break;
                    }
                    sb.append(d);
                    i++;
                }
                if (!closed) {
                    throw lexError("Quoted name is not closed.", start);
                }
                // The token is marked quoted, so keyword checks never match it.
                add(new Token(sb.toString(), true, String.valueOf(c), String.valueOf(close), TokenType.Identifier), start);
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1))
                    && !(tokens.size() > 0 && lastEndsName()))) {
                int start = i;
                while (i < n && Character.isDigit(text.charAt(i))) {
                    i++;
                }
                // Digits, an optional fraction and an optional exponent make one token, so 1.5e-3
                // is a single number.
                if (i < n && text.charAt(i) == '.') {
                    i++;
                    while (i < n && Character.isDigit(text.charAt(i))) {
                        i++;
                    }
                }
                if (i < n && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
                    int j = i + 1;
                    if (j < n && (text.charAt(j) == '+' || text.charAt(j) == '-')) {
                        j++;
                    }
                    // An e without digits after it is left out of the number. 1e gives the number
                    // 1 and then the word e.
                    if (j < n && Character.isDigit(text.charAt(j))) {
                        i = j;
                        while (i < n && Character.isDigit(text.charAt(i))) {
                            i++;
                        }
                    }
                }
                add(new Token(text.substring(start, i), TokenType.Number), start);
            } else if (isWordStart(c)) {
                int start = i;
                i++;
                while (i < n && isWordChar(text.charAt(i))) {
                    i++;
                }
                String word = text.substring(start, i);
                // NULL in any case gets its own type. Other words, keywords included, are
                // identifiers.
                add(word.equalsIgnoreCase("NULL") ? new Token(word, TokenType.Null) : new Token(word, TokenType.Identifier), start);
            } else {
                int start = i;
                switch (c) {
                    case '(':
                        add(Token.OPEN_PAREN, start);
                        i++;
                        break;
                    case ')':
                        add(Token.CLOSE_PAREN, start);
                        i++;
                        break;
                    case '.':
                        add(Token.DOT, start);
                        i++;
                        break;
                    case ',':
                        add(new Token(",", TokenType.Comma), start);
                        i++;
                        break;
                    case ';':
                        add(new Token(";", TokenType.Semicolon), start);
                        i++;
                        break;
                    case '?':
                        add(Token.PARAMETER, start);
                        i++;
                        break;
                    case '{':
                        add(Token.ESC_INITIATOR, start);
                        i++;
                        break;
                    case '}':
                        add(Token.ESC_TERMINATOR, start);
                        i++;
                        break;
                    default:
                        // Any other character must start an operator, or the text is rejected.
                        String op = readOperator(i);
                        if (op == null) {
                            throw lexError("Unexpected character '" + c + "'.", i);
                        }
                        add(new Token(op, TokenType.Operator), start);
                        i += op.length();
                        break;
                }
            }
        }
        // A ; that ends the statement is not part of it.
        if (!tokens.isEmpty() && tokens.get(tokens.size() - 1).type == TokenType.Semicolon) {
            tokens.remove(tokens.size() - 1);
            starts.remove(starts.size() - 1);
        }
    }

    /**
     * Longer operators come first because readOperator takes the first match: <=> before <=, and
     * <= before <.
     */
    private static final String[] OPERATORS = {
        "<=>", "<>", "<=", ">=", "!=", "==", "||", "=", "<", ">", "+", "-", "*", "/", "%", "!", "|", "&", "^", "~"
    };

    private String readOperator(int i) {
        for (String op : OPERATORS) {
            if (text.startsWith(op, i)) {
                return op;
            }
        }
        return null;
    }

    /** A number right after a name and a dot, as in t.1, is not a decimal fraction. */
    private boolean lastEndsName() {
        Token last = tokens.get(tokens.size() - 1);
        return last.type == TokenType.Identifier || last.type == TokenType.Close;
    }

    private static boolean isWordStart(char c) {
        // @, # and $ are word characters, so @name and @@name are each one identifier token.
        return Character.isLetter(c) || c == '_' || c == '@' || c == '#' || c == '$';
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$';
    }
}
