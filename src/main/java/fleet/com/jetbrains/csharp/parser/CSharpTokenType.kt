/*
 * Declares the token vocabulary of a C# lexer and parser as one singleton: plain tokens for
 * identifiers, literals, comments, punctuation and preprocessor directives, plus reserved and
 * contextual keyword tokens, each built by a private factory near the end. TokenSet groups below
 * combine these tokens, so a caller can test a token's category with one membership check. After
 * every field is set, the init block walks the contextual keyword set and fills a map from each
 * token's text to its token object. An object initializes its properties and init blocks top to
 * bottom, so each set must follow the tokens it lists, and the map-building block must follow the
 * set it reads.
 */
package fleet.com.jetbrains.csharp.parser

import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.TokenSet

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object CSharpTokenType: TokenType {
  /**
   * Tokens made with only a debug name are given no spelling. They cover runs whose text varies,
   * such as identifiers, numbers and character literals.
   */
  @JvmField val IDENTIFIER = createToken("IDENTIFIER")
  @JvmField val NEW_LINE = createToken("NEW_LINE")
  @JvmField val INTEGER_LITERAL = createToken("INTEGER_LITERAL")
  @JvmField val FLOAT_LITERAL = createToken("FLOAT_LITERAL")
  @JvmField val CHARACTER_LITERAL = createToken("CHARACTER_LITERAL")
  /**
   * The text given to the two comment tokens is one fixed sample. Real comment tokens span
   * whatever the source holds between their delimiters.
   */
  @JvmField val END_OF_LINE_COMMENT = createToken("END_OF_LINE_COMMENT", "// comment")
  @JvmField val C_STYLE_COMMENT = createToken("C_STYLE_COMMENT", "/* comment */")
  /**
   * Regular and verbatim strings each have a whole-string token plus START, MIDDLE and END pieces.
   * The sets below treat the whole-string token as both a start and an end of an interpolated
   * string.
   */
  @JvmField val STRING_LITERAL_REGULAR = createToken("STRING_LITERAL_REGULAR")
  @JvmField val INTERPOLATED_STRING_REGULAR = createToken("INTERPOLATED_STRING_REGULAR")
  @JvmField val INTERPOLATED_STRING_REGULAR_START = createToken("INTERPOLATED_STRING_REGULAR_START")
  @JvmField val INTERPOLATED_STRING_REGULAR_MIDDLE = createToken("INTERPOLATED_STRING_REGULAR_MIDDLE")
  @JvmField val INTERPOLATED_STRING_REGULAR_END = createToken("INTERPOLATED_STRING_REGULAR_END")
  @JvmField val STRING_LITERAL_VERBATIM = createToken("STRING_LITERAL_VERBATIM")
  @JvmField val INTERPOLATED_STRING_VERBATIM = createToken("INTERPOLATED_STRING_VERBATIM")
  @JvmField val INTERPOLATED_STRING_VERBATIM_START = createToken("INTERPOLATED_STRING_VERBATIM_START")
  @JvmField val INTERPOLATED_STRING_VERBATIM_MIDDLE = createToken("INTERPOLATED_STRING_VERBATIM_MIDDLE")
  @JvmField val INTERPOLATED_STRING_VERBATIM_END = createToken("INTERPOLATED_STRING_VERBATIM_END")
  /**
   * Raw strings have no MIDDLE token. Interpolation holes are bounded by INSERT_START and
   * INSERT_END, with RAW_TEXT for literal text. The single-line and multi-line openings share one
   * RAW_END token.
   */
  @JvmField val SINGLE_LINE_RAW_STRING_LITERAL = createToken("SINGLE_LINE_RAW_STRING_LITERAL")
  @JvmField val MULTI_LINE_RAW_STRING_LITERAL = createToken("MULTI_LINE_RAW_STRING_LITERAL")
  @JvmField val INTERPOLATED_STRING_RAW_SINGLE_LINE_START = createToken("INTERPOLATED_STRING_RAW_SINGLE_LINE_START")
  @JvmField val INTERPOLATED_STRING_RAW_MULTI_LINE_START = createToken("INTERPOLATED_STRING_RAW_MULTI_LINE_START")
  @JvmField val INTERPOLATED_STRING_RAW_END = createToken("INTERPOLATED_STRING_RAW_END")
  @JvmField val INTERPOLATED_STRING_RAW_INSERT_START = createToken("INTERPOLATED_STRING_RAW_INSERT_START")
  @JvmField val INTERPOLATED_STRING_RAW_INSERT_END = createToken("INTERPOLATED_STRING_RAW_INSERT_END")
  @JvmField val INTERPOLATED_STRING_RAW_TEXT = createToken("INTERPOLATED_STRING_RAW_TEXT")

  /**
   * None of the three format-specifier tokens is a member of STRINGS or INTERPOLATED_STRINGS
   * below. Code that tests those sets does not match them and must compare against these fields
   * directly.
   */
  @JvmField val INTERPOLATED_FORMAT_SPECIFIER_REGULAR = createToken("INTERPOLATED_FORMAT_SPECIFIER_REGULAR")
  @JvmField val INTERPOLATED_FORMAT_SPECIFIER_VERBATIM = createToken("INTERPOLATED_FORMAT_SPECIFIER_VERBATIM")
  @JvmField val INTERPOLATED_FORMAT_SPECIFIER_RAW = createToken("INTERPOLATED_FORMAT_SPECIFIER_RAW")

  // Keywords
  @JvmField val ABSTRACT_KEYWORD = createKeywordToken("ABSTRACT_KEYWORD", "abstract")
  @JvmField val ARGLIST_KEYWORD = createKeywordToken("ARGLIST_KEYWORD", "__arglist")
  /**
   * Reserved keywords come from createKeywordToken, and each carries its exact lowercase spelling
   * as text. All of them are gathered again in KEYWORDS below.
   */
  @JvmField val AS_KEYWORD = createKeywordToken("AS_KEYWORD", "as")
  @JvmField val BASE_KEYWORD = createKeywordToken("BASE_KEYWORD", "base")
  @JvmField val BOOL_KEYWORD = createKeywordToken("BOOL_KEYWORD", "bool")
  @JvmField val BREAK_KEYWORD = createKeywordToken("BREAK_KEYWORD", "break")
  @JvmField val BYTE_KEYWORD = createKeywordToken("BYTE_KEYWORD", "byte")
  @JvmField val CASE_KEYWORD = createKeywordToken("CASE_KEYWORD", "case")
  @JvmField val CATCH_KEYWORD = createKeywordToken("CATCH_KEYWORD", "catch")
  @JvmField val CHAR_KEYWORD = createKeywordToken("CHAR_KEYWORD", "char")
  @JvmField val CHECKED_KEYWORD = createKeywordToken("CHECKED_KEYWORD", "checked")
  @JvmField val CLASS_KEYWORD = createKeywordToken("CLASS_KEYWORD", "class")
  @JvmField val CONST_KEYWORD = createKeywordToken("CONST_KEYWORD", "const")
  @JvmField val CONTINUE_KEYWORD = createKeywordToken("CONTINUE_KEYWORD", "continue")
  @JvmField val DECIMAL_KEYWORD = createKeywordToken("DECIMAL_KEYWORD", "decimal")
  @JvmField val DEFAULT_KEYWORD = createKeywordToken("DEFAULT_KEYWORD", "default")
  @JvmField val DELEGATE_KEYWORD = createKeywordToken("DELEGATE_KEYWORD", "delegate")
  @JvmField val DO_KEYWORD = createKeywordToken("DO_KEYWORD", "do")
  @JvmField val DOUBLE_KEYWORD = createKeywordToken("DOUBLE_KEYWORD", "double")
  @JvmField val ELSE_KEYWORD = createKeywordToken("ELSE_KEYWORD", "else")
  @JvmField val ENUM_KEYWORD = createKeywordToken("ENUM_KEYWORD", "enum")
  @JvmField val EVENT_KEYWORD = createKeywordToken("EVENT_KEYWORD", "event")
  @JvmField val EXPLICIT_KEYWORD = createKeywordToken("EXPLICIT_KEYWORD", "explicit")
  @JvmField val EXTERN_KEYWORD = createKeywordToken("EXTERN_KEYWORD", "extern")
  @JvmField val FALSE_KEYWORD = createKeywordToken("FALSE_KEYWORD", "false")
  @JvmField val FINALLY_KEYWORD = createKeywordToken("FINALLY_KEYWORD", "finally")
  @JvmField val FIXED_KEYWORD = createKeywordToken("FIXED_KEYWORD", "fixed")
  @JvmField val FLOAT_KEYWORD = createKeywordToken("FLOAT_KEYWORD", "float")
  @JvmField val FOR_KEYWORD = createKeywordToken("FOR_KEYWORD", "for")
  @JvmField val FOREACH_KEYWORD = createKeywordToken("FOREACH_KEYWORD", "foreach")
  @JvmField val GOTO_KEYWORD = createKeywordToken("GOTO_KEYWORD", "goto")
  @JvmField val IF_KEYWORD = createKeywordToken("IF_KEYWORD", "if")
  @JvmField val IMPLICIT_KEYWORD = createKeywordToken("IMPLICIT_KEYWORD", "implicit")
  @JvmField val IN_KEYWORD = createKeywordToken("IN_KEYWORD", "in")
  @JvmField val INT_KEYWORD = createKeywordToken("INT_KEYWORD", "int")
  @JvmField val INTERFACE_KEYWORD = createKeywordToken("INTERFACE_KEYWORD", "interface")
  @JvmField val INTERNAL_KEYWORD = createKeywordToken("INTERNAL_KEYWORD", "internal")
  @JvmField val IS_KEYWORD = createKeywordToken("IS_KEYWORD", "is")
  @JvmField val LOCK_KEYWORD = createKeywordToken("LOCK_KEYWORD", "lock")
  @JvmField val LONG_KEYWORD = createKeywordToken("LONG_KEYWORD", "long")
  /**
   * Spellings with a double-underscore prefix, like __makeref, are treated as reserved keyword
   * tokens here and belong to KEYWORDS, not to CONTEXTUAL_KEYWORDS.
   */
  @JvmField val MAKEREF_KEYWORD = createKeywordToken("MAKEREF_KEYWORD", "__makeref")
  @JvmField val NAMESPACE_KEYWORD = createKeywordToken("NAMESPACE_KEYWORD", "namespace")
  @JvmField val NEW_KEYWORD = createKeywordToken("NEW_KEYWORD", "new")
  @JvmField val NULL_KEYWORD = createKeywordToken("NULL_KEYWORD", "null")
  @JvmField val OBJECT_KEYWORD = createKeywordToken("OBJECT_KEYWORD", "object")
  @JvmField val OPERATOR_KEYWORD = createKeywordToken("OPERATOR_KEYWORD", "operator")
  @JvmField val OUT_KEYWORD = createKeywordToken("OUT_KEYWORD", "out")
  @JvmField val OVERRIDE_KEYWORD = createKeywordToken("OVERRIDE_KEYWORD", "override")
  @JvmField val PARAMS_KEYWORD = createKeywordToken("PARAMS_KEYWORD", "params")
  @JvmField val PRIVATE_KEYWORD = createKeywordToken("PRIVATE_KEYWORD", "private")
  @JvmField val PROTECTED_KEYWORD = createKeywordToken("PROTECTED_KEYWORD", "protected")
  @JvmField val PUBLIC_KEYWORD = createKeywordToken("PUBLIC_KEYWORD", "public")
  @JvmField val READONLY_KEYWORD = createKeywordToken("READONLY_KEYWORD", "readonly")
  @JvmField val REF_KEYWORD = createKeywordToken("REF_KEYWORD", "ref")
  @JvmField val REFTYPE_KEYWORD = createKeywordToken("REFTYPE_KEYWORD", "__reftype")
  @JvmField val REFVALUE_KEYWORD = createKeywordToken("REFVALUE_KEYWORD", "__refvalue")
  @JvmField val RETURN_KEYWORD = createKeywordToken("RETURN_KEYWORD", "return")
  @JvmField val SBYTE_KEYWORD = createKeywordToken("SBYTE_KEYWORD", "sbyte")
  @JvmField val SEALED_KEYWORD = createKeywordToken("SEALED_KEYWORD", "sealed")
  @JvmField val SHORT_KEYWORD = createKeywordToken("SHORT_KEYWORD", "short")
  @JvmField val SIZEOF_KEYWORD = createKeywordToken("SIZEOF_KEYWORD", "sizeof")
  @JvmField val STACKALLOC_KEYWORD = createKeywordToken("STACKALLOC_KEYWORD", "stackalloc")
  @JvmField val STATIC_KEYWORD = createKeywordToken("STATIC_KEYWORD", "static")
  @JvmField val STRING_KEYWORD = createKeywordToken("STRING_KEYWORD", "string")
  @JvmField val STRUCT_KEYWORD = createKeywordToken("STRUCT_KEYWORD", "struct")
  @JvmField val SWITCH_KEYWORD = createKeywordToken("SWITCH_KEYWORD", "switch")
  @JvmField val THIS_KEYWORD = createKeywordToken("THIS_KEYWORD", "this")
  @JvmField val THROW_KEYWORD = createKeywordToken("THROW_KEYWORD", "throw")
  @JvmField val TRUE_KEYWORD = createKeywordToken("TRUE_KEYWORD", "true")
  @JvmField val TRY_KEYWORD = createKeywordToken("TRY_KEYWORD", "try")
  @JvmField val TYPEOF_KEYWORD = createKeywordToken("TYPEOF_KEYWORD", "typeof")
  @JvmField val UINT_KEYWORD = createKeywordToken("UINT_KEYWORD", "uint")
  @JvmField val ULONG_KEYWORD = createKeywordToken("ULONG_KEYWORD", "ulong")
  @JvmField val UNCHECKED_KEYWORD = createKeywordToken("UNCHECKED_KEYWORD", "unchecked")
  @JvmField val UNSAFE_KEYWORD = createKeywordToken("UNSAFE_KEYWORD", "unsafe")
  @JvmField val USHORT_KEYWORD = createKeywordToken("USHORT_KEYWORD", "ushort")
  @JvmField val USING_KEYWORD = createKeywordToken("USING_KEYWORD", "using")
  @JvmField val VIRTUAL_KEYWORD = createKeywordToken("VIRTUAL_KEYWORD", "virtual")
  @JvmField val VOID_KEYWORD = createKeywordToken("VOID_KEYWORD", "void")
  @JvmField val VOLATILE_KEYWORD = createKeywordToken("VOLATILE_KEYWORD", "volatile")
  @JvmField val WHILE_KEYWORD = createKeywordToken("WHILE_KEYWORD", "while")
  @JvmField val __ARGLIST_KEYWORD = createKeywordToken("__ARGLIST_KEYWORD", "__arglist")

  // Contextual keywords
  @JvmField val AWAIT_KEYWORD = createContextualKeywordToken("AWAIT_KEYWORD", "await")
  /**
   * Contextual keywords come from createContextualKeywordToken. It differs from the
   * reserved-keyword factory only by passing true as the third constructor argument.
   */
  @JvmField val ASYNC_KEYWORD = createContextualKeywordToken("ASYNC_KEYWORD", "async")
  @JvmField val RECORD_KEYWORD = createContextualKeywordToken("RECORD_KEYWORD", "record")
  @JvmField val REQUIRED_KEYWORD = createContextualKeywordToken("REQUIRED_KEYWORD", "required")
  @JvmField val FILE_KEYWORD = createContextualKeywordToken("FILE_KEYWORD", "file")
  /**
   * YIELD_KEYWORD is built like the other contextual keywords but is not a member of
   * CONTEXTUAL_KEYWORDS. The init block therefore never adds "yield" to CONTEXTUAL_KEYWORDS_MAP,
   * and a lookup of that text returns null.
   */
  @JvmField val YIELD_KEYWORD = createContextualKeywordToken("YIELD_KEYWORD", "yield")
  @JvmField val WHERE_KEYWORD = createContextualKeywordToken("WHERE_KEYWORD", "where")
  @JvmField val PARTIAL_KEYWORD = createContextualKeywordToken("PARTIAL_KEYWORD", "partial")
  @JvmField val GLOBAL_KEYWORD = createContextualKeywordToken("GLOBAL_KEYWORD", "global")
  @JvmField val MANAGED_KEYWORD = createContextualKeywordToken("MANAGED_KEYWORD", "managed")
  @JvmField val UNMANAGED_KEYWORD = createContextualKeywordToken("UNMANAGED_KEYWORD", "unmanaged")
  @JvmField val ALIAS_KEYWORD = createContextualKeywordToken("ALIAS_KEYWORD", "alias")
  @JvmField val VAR_KEYWORD = createContextualKeywordToken("VAR_KEYWORD", "var")
  @JvmField val DYNAMIC_KEYWORD = createContextualKeywordToken("DYNAMIC_KEYWORD", "dynamic")
  @JvmField val WHEN_KEYWORD = createContextualKeywordToken("WHEN_KEYWORD", "when")
  /**
   * The query-expression words, from FROM_KEYWORD through BY_KEYWORD, are all members of
   * CONTEXTUAL_KEYWORDS, so each one's text becomes a key in the map.
   */
  @JvmField val FROM_KEYWORD = createContextualKeywordToken("FROM_KEYWORD", "from")
  @JvmField val JOIN_KEYWORD = createContextualKeywordToken("JOIN_KEYWORD", "join")
  @JvmField val ON_KEYWORD = createContextualKeywordToken("ON_KEYWORD", "on")
  @JvmField val EQUALS_KEYWORD = createContextualKeywordToken("EQUALS_KEYWORD", "equals")
  @JvmField val INTO_KEYWORD = createContextualKeywordToken("INTO_KEYWORD", "into")
  @JvmField val LET_KEYWORD = createContextualKeywordToken("LET_KEYWORD", "let")
  @JvmField val ORDERBY_KEYWORD = createContextualKeywordToken("ORDERBY_KEYWORD", "orderby")
  @JvmField val ASCENDING_KEYWORD = createContextualKeywordToken("ASCENDING_KEYWORD", "ascending")
  @JvmField val DESCENDING_KEYWORD = createContextualKeywordToken("DESCENDING_KEYWORD", "descending")
  @JvmField val SELECT_KEYWORD = createContextualKeywordToken("SELECT_KEYWORD", "select")
  @JvmField val GROUP_KEYWORD = createContextualKeywordToken("GROUP_KEYWORD", "group")
  @JvmField val BY_KEYWORD = createContextualKeywordToken("BY_KEYWORD", "by")
  @JvmField val GET_KEYWORD = createContextualKeywordToken("GET_KEYWORD", "get")
  @JvmField val SET_KEYWORD = createContextualKeywordToken("SET_KEYWORD", "set")
  @JvmField val INIT_KEYWORD = createContextualKeywordToken("INIT_KEYWORD", "init")
  @JvmField val ADD_KEYWORD = createContextualKeywordToken("ADD_KEYWORD", "add")
  @JvmField val REMOVE_KEYWORD = createContextualKeywordToken("REMOVE_KEYWORD", "remove")
  @JvmField val SCOPED_KEYWORD = createContextualKeywordToken("SCOPED_KEYWORD", "scoped")
  @JvmField val NOT_KEYWORD = createContextualKeywordToken("NOT_KEYWORD", "not")
  @JvmField val AND_KEYWORD = createContextualKeywordToken("AND_KEYWORD", "and")
  @JvmField val OR_KEYWORD = createContextualKeywordToken("OR_KEYWORD", "or")
  /**
   * The text is a single underscore, so a map lookup of "_" returns UNDERSCORE_KEYWORD.
   */
  @JvmField val UNDERSCORE_KEYWORD = createContextualKeywordToken("UNDERSCORE_KEYWORD", "_")
  @JvmField val NAMEOF_KEYWORD = createContextualKeywordToken("NAMEOF_KEYWORD", "nameof")

  /**
   * These attribute-target words are contextual tokens. Every one of them is listed in
   * CONTEXTUAL_KEYWORDS, so the init block maps their text as well.
   */
  @JvmField val ASSEMBLY_KEYWORD = createContextualKeywordToken("ASSEMBLY_KEYWORD", "assembly")
  @JvmField val MODULE_KEYWORD = createContextualKeywordToken("MODULE_KEYWORD", "module")
  @JvmField val TYPE_KEYWORD = createContextualKeywordToken("TYPE_KEYWORD", "type")
  @JvmField val METHOD_KEYWORD = createContextualKeywordToken("METHOD_KEYWORD", "method")
  @JvmField val FIELD_KEYWORD = createContextualKeywordToken("FIELD_KEYWORD", "field")
  @JvmField val PARAM_KEYWORD = createContextualKeywordToken("PARAM_KEYWORD", "param")
  @JvmField val PROPERTY_KEYWORD = createContextualKeywordToken("PROPERTY_KEYWORD", "property")
  @JvmField val TYPEVAR_KEYWORD = createContextualKeywordToken("TYPEVAR_KEYWORD", "typevar")
  /**
   * These four tokens carry capitalized text, and map keys are compared as exact strings. A lookup
   * of "Cdecl" returns CDECL_KEYWORD, while "cdecl" returns null.
   */
  @JvmField val CDECL_KEYWORD = createContextualKeywordToken("CDECL_KEYWORD", "Cdecl")
  @JvmField val STDCALL_KEYWORD = createContextualKeywordToken("STDCALL_KEYWORD", "Stdcall")
  @JvmField val THISCALL_KEYWORD = createContextualKeywordToken("THISCALL_KEYWORD", "Thiscall")
  @JvmField val FASTCALL_KEYWORD = createContextualKeywordToken("FASTCALL_KEYWORD", "Fastcall")

  // Operators
  @JvmField val LPARENTH = createToken("LPARENTH", "(")
  @JvmField val RPARENTH = createToken("RPARENTH", ")")
  @JvmField val LBRACE = createToken("LBRACE", "{")
  @JvmField val RBRACE = createToken("RBRACE", "}")
  @JvmField val LBRACKET = createToken("LBRACKET", "[")
  @JvmField val RBRACKET = createToken("RBRACKET", "]")
  @JvmField val SEMICOLON = createToken("SEMICOLON", ";")
  @JvmField val COMMA = createToken("COMMA", ",")
  @JvmField val DOT = createToken("DOT", ".")
  @JvmField val EQ = createToken("EQ", "=")
  @JvmField val GT = createToken("GT", ">")
  /**
   * Compound spellings such as ">>=", "??=" and ">>" are distinct token objects with their own
   * text, not pairs of the shorter tokens declared nearby.
   */
  @JvmField val GTGTEQ = createToken("GTGTEQ", ">>=")
  @JvmField val DOUBLE_QUEST_EQ = createToken("DOUBLE_QUEST_EQ", "??=")
  @JvmField val GTGT = createToken("GTGT", ">>")
  @JvmField val LT = createToken("LT", "<")
  @JvmField val EXCL = createToken("EXCL", "!")
  @JvmField val TILDE = createToken("TILDE", "~")
  @JvmField val QUEST = createToken("QUEST", "?")
  @JvmField val COLON = createToken("COLON", ":")
  @JvmField val PLUS = createToken("PLUS", "+")
  @JvmField val MINUS = createToken("MINUS", "-")
  @JvmField val ASTERISK = createToken("ASTERISK", "*")
  @JvmField val DIV = createToken("DIV", "/")
  @JvmField val AND = createToken("AND", "&")
  @JvmField val OR = createToken("OR", "|")
  @JvmField val XOR = createToken("XOR", "^")
  @JvmField val PERC = createToken("PERC", "%")
  @JvmField val EQEQ = createToken("EQEQ", "==")
  @JvmField val LE = createToken("LE", "<=")
  @JvmField val GE = createToken("GE", ">=")
  @JvmField val NE = createToken("NE", "!=")
  @JvmField val ANDAND = createToken("ANDAND", "&&")
  @JvmField val OROR = createToken("OROR", "||")
  @JvmField val PLUSPLUS = createToken("PLUSPLUS", "++")
  @JvmField val MINUSMINUS = createToken("MINUSMINUS", "--")
  @JvmField val LTLT = createToken("LTLT", "<<")
  @JvmField val PLUSEQ = createToken("PLUSEQ", "+=")
  @JvmField val MINUSEQ = createToken("MINUSEQ", "-=")
  @JvmField val ASTERISKEQ = createToken("ASTERISKEQ", "*=")
  @JvmField val DIVEQ = createToken("DIVEQ", "/=")
  @JvmField val ANDEQ = createToken("ANDEQ", "&=")
  @JvmField val OREQ = createToken("OREQ", "|=")
  @JvmField val XOREQ = createToken("XOREQ", "^=")
  @JvmField val PERCEQ = createToken("PERCEQ", "%=")
  @JvmField val LTLTEQ = createToken("LTLTEQ", "<<=")
  /**
   * ARROW is the two-character "->" and LAMBDA_ARROW is "=>". Neither one is a member of any
   * operator set below.
   */
  @JvmField val ARROW = createToken("ARROW", "->")
  @JvmField val LAMBDA_ARROW = createToken("LAMBDA_ARROW", "=>")
  @JvmField val DOUBLE_COLON = createToken("DOUBLE_COLON", "::")
  @JvmField val DOUBLE_QUEST = createToken("DOUBLE_QUEST", "??")
  @JvmField val DOTDOT = createToken("DOTDOT", "..")

  // Preprocessor
  @JvmField val PP_SHARP = createToken("PP_SHARP", "#", true)
    /**
     * The indentation nests directive names under the # token, and elif, else and endif under if;
     * it has no effect on the code. Several texts repeat ordinary tokens, such as "if", "else" or
     * "(". They are still separate objects, so a check for IF_KEYWORD never matches PP_IF_SECTION.
     */
    @JvmField val PP_DEFINE_DECLARATION = createToken("PP_DEFINE_DECLARATION", "define", true)
    @JvmField val PP_UNDEF_DECLARATION = createToken("PP_UNDEF_DECLARATION", "undef", true)
    @JvmField val PP_IF_SECTION = createToken("PP_IF_SECTION", "if", true)
      @JvmField val PP_ELIF_SECTION = createToken("PP_ELIF_SECTION", "elif", true)
      @JvmField val PP_ELSE_SECTION = createToken("PP_ELSE_SECTION", "else", true)
      @JvmField val PP_ENDIF = createToken("PP_ENDIF", "endif", true)
    @JvmField val PP_ERROR_DIAGNOSTIC = createToken("PP_ERROR_DIAGNOSTIC", "error", true)
    @JvmField val PP_WARNING_DIAGNOSTIC = createToken("PP_WARNING_DIAGNOSTIC", "warning", true)
    @JvmField val PP_START_REGION = createToken("PP_START_REGION", "region", true)
    @JvmField val PP_END_REGION = createToken("PP_END_REGION", "endregion", true)
    @JvmField val PP_LINE = createToken("PP_LINE", "line", true)
    @JvmField val PP_COMMA = createToken("PP_COMMA", ",", true)
    @JvmField val PP_PRAGMA = createToken("PP_PRAGMA", "pragma", true)

  // Preprocessor expressions
  @JvmField val PP_OR = createToken("PP_OR", "||", true)
  @JvmField val PP_AND = createToken("PP_AND", "&&", true)
  /**
   * Expression tokens reuse the spelling of ordinary operators and literals but are different
   * objects from EQEQ, NE, EXCL, LPARENTH, TRUE_KEYWORD and FALSE_KEYWORD.
   */
  @JvmField val PP_EQU = createToken("PP_EQU", "==", true)
  @JvmField val PP_NEQ = createToken("PP_NEQ", "!=", true)
  @JvmField val PP_NOT = createToken("PP_NOT", "!", true)
  @JvmField val PP_TRUE = createToken("PP_TRUE", "true", true)
  @JvmField val PP_FALSE = createToken("PP_FALSE", "false", true)
  @JvmField val PP_LPAR = createToken("PP_LPAR", "(", true)
  @JvmField val PP_RPAR = createToken("PP_RPAR", ")", true)

  // Nullable
  @JvmField val PP_NULLABLE = createToken("PP_NULLABLE")
  /**
   * The nullable tokens are created with the one-argument factory, so no fixed text is passed for
   * them. All six are members of PREPROCESSOR.
   */
  @JvmField val PP_NULLABLE_DISABLE = createToken("PP_NULLABLE_DISABLE")
  @JvmField val PP_NULLABLE_ENABLE = createToken("PP_NULLABLE_ENABLE")
  @JvmField val PP_NULLABLE_RESTORE = createToken("PP_NULLABLE_RESTORE")
  @JvmField val PP_NULLABLE_ANNOTATIONS = createToken("PP_NULLABLE_ANNOTATIONS")
  @JvmField val PP_NULLABLE_WARNINGS = createToken("PP_NULLABLE_WARNINGS")

  // Custom Lexer Tokens
  @JvmField val PP_BAD_CHARACTER = createToken("PP_BAD_CHARACTER")
  /**
   * These lexer-specific tokens receive no text. They are still members of PREPROCESSOR, so a
   * membership test groups them with the directive tokens.
   */
  @JvmField val PP_SKIPPED_LINE = createToken("PP_SKIPPED_LINE")
  @JvmField val PP_DEC_DIGITS = createToken("PP_DEC_DIGITS")
  @JvmField val PP_FILENAME = createToken("PP_FILENAME")

  /**
   * PP_DEFAULT and PP_HIDDEN carry the words that can follow #line, but they are distinct from
   * DEFAULT_KEYWORD. PP_MESSAGE, PP_CONDITIONAL_SYMBOL and PP_BAD_DIRECTIVE receive no text.
   */
  @JvmField val PP_DEFAULT = createToken("PP_DEFAULT", "default")
  @JvmField val PP_MESSAGE = createToken("PP_MESSAGE")
  @JvmField val PP_HIDDEN = createToken("PP_HIDDEN", "hidden")
  @JvmField val PP_CONDITIONAL_SYMBOL = createToken("PP_CONDITIONAL_SYMBOL")
  @JvmField val PP_BAD_DIRECTIVE = createToken("PP_BAD_DIRECTIVE")

  /**
   * Combines the platform's general WHITE_SPACE token with this lexer's NEW_LINE token. One
   * membership check therefore matches both spaces and line breaks.
   */
  @JvmField val WHITESPACES = TokenSet.create(TokenType.WHITE_SPACE, NEW_LINE)
  /**
   * Declared without an initializer and assigned exactly once at the end of the init block.
   * Callers see it through the read-only Map type, although it is built from a mutable map.
   */
  @JvmField val CONTEXTUAL_KEYWORDS_MAP: Map<String, CSharpTokenNodeType>
  /**
   * The map is built from exactly these members. A contextual keyword token that is declared above
   * but not listed here gets no map entry. Reserved and contextual factories create different
   * objects, so no token is in both this set and KEYWORDS.
   */
  @JvmField val CONTEXTUAL_KEYWORDS = TokenSet.create(
    AWAIT_KEYWORD,
    ASYNC_KEYWORD,
    REQUIRED_KEYWORD,
    FILE_KEYWORD,
    WHERE_KEYWORD,
    VAR_KEYWORD,
    DYNAMIC_KEYWORD,
    RECORD_KEYWORD,
    SCOPED_KEYWORD,
    ADD_KEYWORD,
    REMOVE_KEYWORD,
    GET_KEYWORD,
    SET_KEYWORD,
    INIT_KEYWORD,
    GLOBAL_KEYWORD,
    MANAGED_KEYWORD,
    UNMANAGED_KEYWORD,
    PARTIAL_KEYWORD,
    ALIAS_KEYWORD,
    NOT_KEYWORD,
    OR_KEYWORD,
    AND_KEYWORD,
    UNDERSCORE_KEYWORD,
    WHEN_KEYWORD,
    NAMEOF_KEYWORD,
    DYNAMIC_KEYWORD,
    ASSEMBLY_KEYWORD,
    MODULE_KEYWORD,
    TYPE_KEYWORD,
    METHOD_KEYWORD,
    FIELD_KEYWORD,
    PARAM_KEYWORD,
    PROPERTY_KEYWORD,
    TYPEVAR_KEYWORD,
    CDECL_KEYWORD,
    STDCALL_KEYWORD,
    THISCALL_KEYWORD,
    FASTCALL_KEYWORD,
    SELECT_KEYWORD,
    ON_KEYWORD,
    EQUALS_KEYWORD,
    ASCENDING_KEYWORD,
    DESCENDING_KEYWORD,
    BY_KEYWORD,
    FROM_KEYWORD,
    JOIN_KEYWORD,
    INTO_KEYWORD,
    ORDERBY_KEYWORD,
    GROUP_KEYWORD,
    LET_KEYWORD)

  /**
   * Holds only tokens from createKeywordToken. Contextual keywords are kept out, so a check
   * against this set alone does not match "var" or "await".
   */
  @JvmField val KEYWORDS = TokenSet.create(
    ABSTRACT_KEYWORD,
    ARGLIST_KEYWORD,
    AS_KEYWORD,
    BASE_KEYWORD,
    BOOL_KEYWORD,
    BREAK_KEYWORD,
    BYTE_KEYWORD,
    CASE_KEYWORD,
    CATCH_KEYWORD,
    CHAR_KEYWORD,
    CHECKED_KEYWORD,
    CLASS_KEYWORD,
    CONST_KEYWORD,
    CONTINUE_KEYWORD,
    DECIMAL_KEYWORD,
    DEFAULT_KEYWORD,
    DELEGATE_KEYWORD,
    DO_KEYWORD,
    DOUBLE_KEYWORD,
    ELSE_KEYWORD,
    ENUM_KEYWORD,
    EVENT_KEYWORD,
    EXPLICIT_KEYWORD,
    EXTERN_KEYWORD,
    FALSE_KEYWORD,
    FINALLY_KEYWORD,
    FIXED_KEYWORD,
    FLOAT_KEYWORD,
    FOR_KEYWORD,
    FOREACH_KEYWORD,
    GOTO_KEYWORD,
    IF_KEYWORD,
    IMPLICIT_KEYWORD,
    IN_KEYWORD,
    INT_KEYWORD,
    INTERFACE_KEYWORD,
    INTERNAL_KEYWORD,
    IS_KEYWORD,
    LOCK_KEYWORD,
    LONG_KEYWORD,
    MAKEREF_KEYWORD,
    NAMESPACE_KEYWORD,
    NEW_KEYWORD,
    NULL_KEYWORD,
    OBJECT_KEYWORD,
    OPERATOR_KEYWORD,
    OUT_KEYWORD,
    OVERRIDE_KEYWORD,
    PARAMS_KEYWORD,
    PRIVATE_KEYWORD,
    PROTECTED_KEYWORD,
    PUBLIC_KEYWORD,
    READONLY_KEYWORD,
    REF_KEYWORD,
    REFTYPE_KEYWORD,
    REFVALUE_KEYWORD,
    RETURN_KEYWORD,
    SBYTE_KEYWORD,
    SEALED_KEYWORD,
    SHORT_KEYWORD,
    SIZEOF_KEYWORD,
    STACKALLOC_KEYWORD,
    STATIC_KEYWORD,
    STRING_KEYWORD,
    STRUCT_KEYWORD,
    SWITCH_KEYWORD,
    THIS_KEYWORD,
    THROW_KEYWORD,
    TRUE_KEYWORD,
    TRY_KEYWORD,
    TYPEOF_KEYWORD,
    UINT_KEYWORD,
    ULONG_KEYWORD,
    UNCHECKED_KEYWORD,
    UNSAFE_KEYWORD,
    USHORT_KEYWORD,
    USING_KEYWORD,
    VIRTUAL_KEYWORD,
    VOID_KEYWORD,
    VOLATILE_KEYWORD,
    WHILE_KEYWORD,
    __ARGLIST_KEYWORD
  )
  /**
   * The three string families are kept in separate sets so callers can tell regular, verbatim and
   * raw forms apart. STRINGS below is their union.
   */
  @JvmField val REGULAR_STRINGS = TokenSet.create(
    STRING_LITERAL_REGULAR,
    INTERPOLATED_STRING_REGULAR,
    INTERPOLATED_STRING_REGULAR_START,
    INTERPOLATED_STRING_REGULAR_MIDDLE,
    INTERPOLATED_STRING_REGULAR_END
  )
  @JvmField val VERBATIM_STRINGS = TokenSet.create(
    STRING_LITERAL_VERBATIM,
    INTERPOLATED_STRING_VERBATIM,
    INTERPOLATED_STRING_VERBATIM_START,
    INTERPOLATED_STRING_VERBATIM_MIDDLE,
    INTERPOLATED_STRING_VERBATIM_END
  )
  /**
   * Both raw literal forms count as raw strings here, and so does every raw interpolation piece,
   * including INSERT_START, INSERT_END and RAW_TEXT.
   */
  @JvmField val RAW_STRINGS = TokenSet.create(
    SINGLE_LINE_RAW_STRING_LITERAL,
    MULTI_LINE_RAW_STRING_LITERAL,
    INTERPOLATED_STRING_RAW_SINGLE_LINE_START,
    INTERPOLATED_STRING_RAW_MULTI_LINE_START,
    INTERPOLATED_STRING_RAW_END,
    INTERPOLATED_STRING_RAW_INSERT_START,
    INTERPOLATED_STRING_RAW_INSERT_END,
    INTERPOLATED_STRING_RAW_TEXT
  )
  /**
   * Union of the three family sets: eighteen tokens, five regular, five verbatim and eight raw.
   * The format-specifier tokens are not included.
   */
  @JvmField val STRINGS = TokenSet.orSet(REGULAR_STRINGS, VERBATIM_STRINGS, RAW_STRINGS)
  /**
   * INTERPOLATED_STRING_REGULAR and INTERPOLATED_STRING_VERBATIM appear in both this set and
   * INTERPOLATED_STRING_ENDS, so one such token passes both checks. MIDDLE tokens and raw INSERT
   * tokens are in neither set.
   */
  @JvmField val INTERPOLATED_STRING_STARTS = TokenSet.create(
    INTERPOLATED_STRING_REGULAR,
    INTERPOLATED_STRING_VERBATIM,
    INTERPOLATED_STRING_REGULAR_START,
    INTERPOLATED_STRING_VERBATIM_START,
    INTERPOLATED_STRING_RAW_SINGLE_LINE_START,
    INTERPOLATED_STRING_RAW_MULTI_LINE_START)
  /**
   * Raw strings have one END token shared by both openings, so INTERPOLATED_STRING_RAW_END is the
   * only raw member of this set.
   */
  @JvmField val INTERPOLATED_STRING_ENDS = TokenSet.create(
    INTERPOLATED_STRING_REGULAR,
    INTERPOLATED_STRING_VERBATIM,
    INTERPOLATED_STRING_REGULAR_END,
    INTERPOLATED_STRING_VERBATIM_END,
    INTERPOLATED_STRING_RAW_END)
  /**
   * Contains every interpolated piece of all three families, fourteen tokens in all. It leaves out
   * STRING_LITERAL_REGULAR, STRING_LITERAL_VERBATIM and the two plain raw literal tokens.
   */
  @JvmField val INTERPOLATED_STRINGS = TokenSet.create(
    INTERPOLATED_STRING_REGULAR,
    INTERPOLATED_STRING_REGULAR_START,
    INTERPOLATED_STRING_REGULAR_MIDDLE,
    INTERPOLATED_STRING_REGULAR_END,
    INTERPOLATED_STRING_VERBATIM,
    INTERPOLATED_STRING_VERBATIM_START,
    INTERPOLATED_STRING_VERBATIM_MIDDLE,
    INTERPOLATED_STRING_VERBATIM_END,
    INTERPOLATED_STRING_RAW_SINGLE_LINE_START,
    INTERPOLATED_STRING_RAW_MULTI_LINE_START,
    INTERPOLATED_STRING_RAW_END,
    INTERPOLATED_STRING_RAW_INSERT_START,
    INTERPOLATED_STRING_RAW_INSERT_END,
    INTERPOLATED_STRING_RAW_TEXT)

  val VERBATIMS_STRING = TokenSet.create(
    STRING_LITERAL_VERBATIM,
    INTERPOLATED_STRING_VERBATIM,
    INTERPOLATED_STRING_VERBATIM_START,
    INTERPOLATED_STRING_VERBATIM_MIDDLE,
    INTERPOLATED_STRING_VERBATIM_END)

  /**
   * Every PP_ token declared above is a member, including ones that receive no text, such as
   * PP_SKIPPED_LINE, PP_BAD_DIRECTIVE and the nullable tokens.
   */
  @JvmField val PREPROCESSOR = TokenSet.create(
    PP_SHARP,
      PP_DEFINE_DECLARATION,
      PP_UNDEF_DECLARATION,
        PP_IF_SECTION,
        PP_ELIF_SECTION,
        PP_ELSE_SECTION,
        PP_ENDIF,
      PP_ERROR_DIAGNOSTIC,
      PP_WARNING_DIAGNOSTIC,
      PP_START_REGION,
      PP_END_REGION,
      PP_LINE,
      PP_BAD_CHARACTER,

    //Preprocessor expressions
    PP_OR,
    PP_AND,
    PP_EQU,
    PP_NEQ,
    PP_NOT,
    PP_TRUE,
    PP_FALSE,
    PP_LPAR,
    PP_RPAR,
    PP_CONDITIONAL_SYMBOL,
    PP_SKIPPED_LINE,
    PP_DEC_DIGITS,
    PP_COMMA,
    PP_FILENAME,
    PP_DEFAULT,
    PP_HIDDEN,
    PP_MESSAGE,
    PP_BAD_DIRECTIVE,
    PP_PRAGMA,

    PP_NULLABLE,
    PP_NULLABLE_DISABLE,
    PP_NULLABLE_ENABLE,
    PP_NULLABLE_RESTORE,
    PP_NULLABLE_ANNOTATIONS,
    PP_NULLABLE_WARNINGS
  )

  /**
   * Holds only the line and block comment tokens. WHITESPACES is a separate set, so code that must
   * pass over both comments and whitespace has to test both.
   */
  @JvmField val COMMENTS = TokenSet.create(END_OF_LINE_COMMENT, C_STYLE_COMMENT)

  /**
   * Holds keyword tokens that begin a type declaration. RECORD_KEYWORD is contextual and not a
   * member, so this check alone does not match it.
   */
  @JvmField val TYPE_DECLARATIONS = TokenSet.create(
    DELEGATE_KEYWORD,
    CLASS_KEYWORD,
    STRUCT_KEYWORD,
    ENUM_KEYWORD,
    INTERFACE_KEYWORD)

  /**
   * Covers arithmetic, bitwise, comparison, logical, increment and assignment tokens. QUEST,
   * COLON, EXCL, TILDE, DOUBLE_QUEST, DOUBLE_QUEST_EQ and DOTDOT are not members.
   */
  @JvmField val OPERATORS = TokenSet.create(
    EQ,
    GT,
    GTGTEQ,
    GTGT,
    LT,
    PLUS,
    MINUS,
    ASTERISK,
    DIV,
    AND,
    OR,
    XOR,
    PERC,
    EQEQ,
    LE,
    GE,
    NE,
    ANDAND,
    OROR,
    PLUSPLUS,
    MINUSMINUS,
    LTLT,
    PLUSEQ,
    MINUSEQ,
    ASTERISKEQ,
    DIVEQ,
    ANDEQ,
    OREQ,
    XOREQ,
    PERCEQ,
    LTLTEQ
  )

  /**
   * Holds plain and compound assignment tokens, and every member is also in OPERATORS.
   * DOUBLE_QUEST_EQ is not a member, so "??=" must be matched separately.
   */
  @JvmField val ASSIGN_BINARY_OPERATORS = TokenSet.create(
    GTGTEQ,
    LTLTEQ,
    EQ,
    PLUSEQ,
    MINUSEQ,
    ASTERISKEQ,
    DIVEQ,
    ANDEQ,
    OREQ,
    XOREQ,
    PERCEQ)

  /**
   * PLUS, MINUS, ASTERISK and DOUBLE_QUEST are not members. A check against this set alone fails
   * for "a + b" or "a ?? b". Every member is also in OPERATORS.
   */
  @JvmField val BINARY_OPERATORS = TokenSet.create(
    GT,
    GTGT,
    LT,
    DIV,
    AND,
    OR,
    XOR,
    PERC,
    EQEQ,
    LE,
    GE,
    NE,
    ANDAND,
    OROR,
    LTLT
  )

  /**
   * Holds numeric and character literal tokens only. String tokens, TRUE_KEYWORD, FALSE_KEYWORD
   * and NULL_KEYWORD are not members.
   */
  @JvmField val SIMPLE_LITERALS = TokenSet.create(
    INTEGER_LITERAL,
    FLOAT_LITERAL,
    CHARACTER_LITERAL
  )



  /**
   * A plain val like VERBATIMS_STRING, so Java callers use a getter. It groups PLUS with the
   * closing parenthesis, comma and semicolon tokens.
   */
  val CONCATENATION_STOPPERS = TokenSet.create(PLUS, RPARENTH, COMMA, SEMICOLON)

  /**
   * The single name is passed as the only constructor argument, so no text is given. This form
   * builds identifiers, literals, string pieces and the text-less PP_ tokens.
   */
  @JvmStatic
  private fun createToken(value: String) = CSharpTokenNodeType(value)

  /**
   * Passes a debug name and the token's fixed spelling. The init block reads that spelling back
   * through the text property when it builds the map.
   */
  @JvmStatic
  private fun createToken(debugName: String, text: String) = CSharpTokenNodeType(debugName, text)

  @JvmStatic
  private fun createToken(debugName: String, text: String, skipped: Boolean) = CSharpTokenNodeType(
    debugName, text)

  /**
   * Both keyword kinds become CSharpKeywordTokenNodeType. The third argument, false here and true
   * in createContextualKeywordToken, is the only difference between the two factories.
   */
  @JvmStatic
  private fun createKeywordToken(debugName: String, text: String) = CSharpKeywordTokenNodeType(
    debugName, text, false)

  @JvmStatic
  private fun createContextualKeywordToken(debugName: String, text: String) = CSharpKeywordTokenNodeType(
    debugName, text, true)

  /**
   * Must stay below CONTEXTUAL_KEYWORDS, because the object runs property initializers and init
   * blocks in the order they appear.
   */
  init {
    val map = mutableMapOf<String, CSharpTokenNodeType>()
    // Each member is cast to CSharpTokenNodeType and keyed by its text, so "await" maps to
    // AWAIT_KEYWORD. A member of another type would throw ClassCastException while the object
    // loads. If two members shared a text, the one visited later would replace the earlier entry.
    for (el in CONTEXTUAL_KEYWORDS.types) {
      val type = el as CSharpTokenNodeType
      map[type.text] = type
    }
    // After this assignment the object never writes to the map again. Callers see it only as a
    // read-only Map keyed by exact spelling.
    CONTEXTUAL_KEYWORDS_MAP = map
  }
}
