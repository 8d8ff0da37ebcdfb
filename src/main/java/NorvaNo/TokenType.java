package NorvaNo;

/**
 * The kinds of tokens the SQL token stream ({@link Parser}) produces.
 */
public enum TokenType {
    /** A word: keyword or name, quoted ([a b], "a b", `a b`) or not. The end of input is the empty identifier. */
    Identifier,
    /** A string literal; the text is the value without quotes. */
    String,
    /** A numeric literal. */
    Number,
    /** A positional parameter (?); named parameters (@name) are identifiers. */
    Parameter,
    /** An operator: = <> != < <= > >= <=> == + - * / % || | ! and the like. */
    Operator,
    /** ( */
    Open,
    /** ) */
    Close,
    /** . */
    Dot,
    /** , */
    Comma,
    /** ; */
    Semicolon,
    /** The NULL keyword. */
    Null,
    /** { opening an escape sequence such as {fn UCASE(x)}. */
    ESCInitiator,
    /** } closing an escape sequence. */
    ESCTerminator
}
