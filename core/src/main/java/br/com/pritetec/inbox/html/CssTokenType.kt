package br.com.pritetec.inbox.html

/**
 * Kinds of CSS token. Simple punctuation tokens carry no value beyond their type; tokens that carry
 * a payload store it in [CssToken.value].
 */
enum class CssTokenType {
    Whitespace,  // a run of whitespace
    Comment,     // a block comment
    Ident,       // an identifier
    Function,    // an identifier immediately followed by '('
    AtKeyword,   // '@' followed by an identifier
    Hash,        // '#' followed by a name
    Str,         // a quoted string
    BadStr,      // a malformed string
    Url,         // a url( ... ) token
    BadUrl,      // a malformed url( ... )
    Delim,       // any other single code point
    Number,
    /**
     * A Percentage is a number followed by '%', while a Dimension's unit is an identifier, so the
     * two stay separate kinds.
     */
    Percentage,
    Dimension,   // a number with a unit
    Cdo,         // '<!--'
    Cdc,         // '-->'
    Colon,
    Semicolon,
    Comma,
    OpenSquare,  // '['
    CloseSquare, // ']'
    OpenParen,   // '('
    CloseParen,  // ')'
    OpenCurly,   // '{'
    CloseCurly,  // '}'
}
