/*
 * Gives a C# parser built on PsiBuilder its shared token-level helpers. Some helpers consume
 * input: they skip balanced bracket groups, whole statements or runs up to a comma, and they eat
 * keywords, often after remapping an identifier to a contextual keyword. Others only look ahead
 * with tokenType, peekToken and nextIs and leave the position unchanged. getParenthesisKind eats
 * tokens speculatively and then rolls back to its marker. The token sets near the end are read by
 * the predicates below them, so a change to a set changes every predicate that uses it.
 */
package fleet.com.jetbrains.csharp.parser

import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.ABSTRACT_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.ADD_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.ANDAND
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.ASCENDING_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.ASSEMBLY_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.ASTERISK
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.ASYNC_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.AWAIT_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.BASE_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.BOOL_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.BYTE_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.BY_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.CASE_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.CDECL_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.CHAR_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.CLASS_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.COLON
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.COMMA
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.CONCATENATION_STOPPERS
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.DECIMAL_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.DEFAULT_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.DELEGATE_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.DESCENDING_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.DOT
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.DOTDOT
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.DOUBLE_COLON
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.DOUBLE_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.DOUBLE_QUEST
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.ENUM_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.EQ
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.EQUALS_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.EXCL
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.EXTERN_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.FALSE_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.FASTCALL_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.FILE_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.FLOAT_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.FOREACH_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.FROM_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.GET_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.GLOBAL_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.GROUP_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.IDENTIFIER
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.INIT_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.INTERFACE_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.INTERNAL_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.INTO_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.INT_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.IN_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.JOIN_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.KEYWORDS
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LAMBDA_ARROW
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LBRACE
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LBRACKET
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LET_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LONG_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LPARENTH
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LT
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.MODULE_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.NAMEOF_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.NEW_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.NULL_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.OBJECT_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.ON_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.OPERATORS
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.OPERATOR_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.ORDERBY_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.OROR
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.OUT_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.OVERRIDE_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.PARAMS_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.PARTIAL_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.PLUS
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.PRIVATE_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.PROTECTED_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.PUBLIC_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.QUEST
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.RBRACE
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.RBRACKET
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.READONLY_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.RECORD_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.REF_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.REMOVE_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.REQUIRED_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.RPARENTH
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.SBYTE_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.SCOPED_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.SEALED_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.SELECT_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.SEMICOLON
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.SET_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.SHORT_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.SIMPLE_LITERALS
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.STATIC_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.STDCALL_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.STRINGS
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.STRING_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.STRUCT_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.SWITCH_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.THISCALL_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.THIS_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.TILDE
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.TRUE_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.TYPE_DECLARATIONS
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.UINT_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.ULONG_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.UNSAFE_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.USHORT_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.USING_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.VIRTUAL_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.VOID_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.VOLATILE_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.WHERE_KEYWORD

/**
 * These six function-typed values refer to extension functions of the same names, so a call site
 * can pass one as a (PsiBuilder) receiver lambda instead of invoking it.
 */
internal val eatAll: (PsiBuilder).() -> Boolean = PsiBuilder::eatAll
internal val eatToken: (PsiBuilder).() -> IElementType? = PsiBuilder::eatToken
internal val tryEatToken: (PsiBuilder).(IElementType) -> Boolean = PsiBuilder::tryEatToken
internal val tryEatRemapToken: (PsiBuilder).(CSharpKeywordTokenNodeType) -> Boolean = PsiBuilder::tryEatRemapToken
internal val addBreakNodeIfEof: (PsiBuilder).() -> Boolean = PsiBuilder::addBreakNodeIfEof
internal val tryEatBracesList: (PsiBuilder).() -> Boolean = PsiBuilder::tryEatBracesList

/**
 * The result is only whether tryRemap matched one of get, set, init, add or remove. Unlike
 * tryEatRemapLinqQueryContextualKeyword, this function never calls eatToken after a match.
 */
internal fun PsiBuilder.tryRemapPropertyAccessorKeyword(): Boolean =
  tryRemap(
    GET_KEYWORD, SET_KEYWORD, INIT_KEYWORD, ADD_KEYWORD, REMOVE_KEYWORD
  ) != null

/**
 * Returns true unconditionally, even when the builder is already at eof and nothing is eaten.
 */
internal fun PsiBuilder.eatAll(): Boolean {
  while (!eof()) {
    eatToken()
  }
  return true
}

/**
 * Returns false when tryEatToken does not take an LPARENTH. Otherwise the result comes from the
 * depth scan: true once the matching RPARENTH is eaten, false if input runs out first, with
 * everything up to eof consumed.
 */
internal fun PsiBuilder.tryEatParenthesisList(): Boolean {
  if (!tryEatToken(LPARENTH)) return false
  return eatToRParenth()
}

/**
 * Works like tryEatParenthesisList for a '[' ... ']' group.
 */
internal fun PsiBuilder.tryEatBracketsList(): Boolean {
  if (!tryEatToken(LBRACKET)) return false
  return eatToRBracket()
}

/**
 * Works like tryEatParenthesisList for a '{' ... '}' group.
 */
internal fun PsiBuilder.tryEatBracesList(): Boolean {
  if (!tryEatToken(LBRACE)) return false
  return eatToRBrace()
}

/**
 * Each of these three helpers expects its opener to be eaten already, because eatToClosingBrace
 * starts counting at depth 1.
 */
internal fun PsiBuilder.eatToRParenth(): Boolean = eatToClosingBrace(LPARENTH, RPARENTH)

internal fun PsiBuilder.eatToRBracket(): Boolean = eatToClosingBrace(LBRACKET, RBRACKET)

internal fun PsiBuilder.eatToRBrace(): Boolean = eatToClosingBrace(LBRACE, RBRACE)

/**
 * Scans forward to a statement boundary and reports whether the offset moved. An empty statement
 * therefore gives false: starting on ';' returns false with nothing eaten.
 */
internal fun PsiBuilder.eatToEndOfStatement(): Boolean {
  val position = currentOffset
  while (true) {
    when (tokenType) {
      // a braced block ends the statement
      LBRACE -> {
        tryEatBracesList()
        // A leading '{' block is eaten whole and ends the scan. If the group is unterminated,
        // tryEatBracesList returns false, but the result still comes only from the offset
        // comparison.
        return currentOffset > position
      }
      // Parenthesized and bracketed groups are eaten whole, so a ';' or closer inside them cannot
      // end the statement. For 'f(a; b);' the scan stops at the final ';'.
      LPARENTH -> tryEatParenthesisList()
      LBRACKET -> tryEatBracketsList()
      // The terminating ';' is left unconsumed for the caller.
      SEMICOLON -> return currentOffset > position
      // A null token type means eof.
      null -> return currentOffset > position
      else -> {
        // When the token after the current one is a closer or ':', the scan returns without
        // calling advanceLexer.
        when (peekToken()) {
          RBRACE, RPARENTH, RBRACKET, COLON -> return currentOffset > position
          else -> {}
        }
        advanceLexer()
      }
    }
  }
}

/**
 * Depth counting only tracks the given open/close pair, so other bracket kinds inside are skipped
 * as ordinary tokens. With '(' already eaten and input 'a (b) ) c', depth goes 1→2→1→0, the final
 * ')' is eaten, and the builder ends on 'c'.
 */
private fun PsiBuilder.eatToClosingBrace(
  open: CSharpTokenNodeType,
  close: CSharpTokenNodeType
): Boolean {
  // Depth starts at 1 for the opener that the caller has already consumed.
  var depth = 1
  while (true) {
    when (tokenType) {
      open -> depth++
      close -> {
        --depth
        // Only the outermost closer is eaten before returning. Inner closers are passed by the
        // advanceLexer at the bottom of the loop.
        if (depth == 0) {
          advanceLexer()
          return true
        }
      }
      // At eof the result is false, and every remaining token has been consumed.
      null -> return false
    }
    advanceLexer()
  }
}

internal fun PsiBuilder.addBreakNodeIfEof(): Boolean =
  if (eof()) {
    // The marker is done immediately after mark(), so the UNEXPECTED_END_OF_NODE element spans no
    // tokens and only records the early end.
    mark().done(CsNode.UNEXPECTED_END_OF_NODE)
    true
  }
  else {
    false
  }

/**
 * Skips tokens up to the comma before the next function pointer parameter. Any of the listed
 * tokens ends the search with false.
 */
internal fun PsiBuilder.eatUntilNextFunctionPointerParameter(): Boolean =
  eatCommaOrUntilStopToken(
    RBRACKET, EQ, LT, LPARENTH, RPARENTH, SEMICOLON, RBRACE
  )

/**
 * On success the builder rests on the COMMA without eating it. If it already stands on a comma,
 * the function returns true at once with nothing eaten.
 */
internal fun PsiBuilder.eatCommaOrUntilStopToken(vararg stopTokens: IElementType): Boolean {
  while (tokenType != COMMA) {
    // Stop tokens and eof are also left uneaten. For 'a b ) c' with RPARENTH as a stop token, 'a'
    // and 'b' are eaten and the result is false, on ')'.
    if (tokenType == null || stopTokens.contains(tokenType)) return false
    eatToken()
  }

  return true
}

/**
 * A calling-convention word that tryRemap recognizes is remapped and then eaten. Otherwise the
 * current token is accepted if it is already an IDENTIFIER or one of those keyword types.
 */
internal fun PsiBuilder.tryScanFunctionPointerParameter(): Boolean =
  if (tryRemap(CDECL_KEYWORD, STDCALL_KEYWORD, THISCALL_KEYWORD, FASTCALL_KEYWORD) != null) {
    eatToken()
    true
  }
  else {
    tryEatAnyToken(IDENTIFIER, CDECL_KEYWORD, STDCALL_KEYWORD, THISCALL_KEYWORD, FASTCALL_KEYWORD)
  }

internal fun PsiBuilder.tryParseGlobalAliasKeyword(): Boolean {
  // Without a contextual 'global', nothing is parsed and false is returned.
  if (!currentIsContextual(GLOBAL_KEYWORD)) return false

  // The single keyword token is wrapped in its own CONTEXTUAL_KEYWORD_WRAPPER node.
  parse(CsNode.CONTEXTUAL_KEYWORD_WRAPPER) { eatToken() }
  return true
}

/**
 * Returns the remapped LINQ clause keyword, such as FROM_KEYWORD for 'from', after eating it.
 * eatToken runs only when tryRemap returns non-null, so null means no token was eaten here.
 */
internal fun PsiBuilder.tryEatRemapLinqQueryContextualKeyword(): CSharpKeywordTokenNodeType? {
  val contextKeyword =
    tryRemap(FROM_KEYWORD, JOIN_KEYWORD, LET_KEYWORD, GROUP_KEYWORD, BY_KEYWORD, SELECT_KEYWORD,
             ORDERBY_KEYWORD, ASCENDING_KEYWORD, DESCENDING_KEYWORD, WHERE_KEYWORD,
             JOIN_KEYWORD, ON_KEYWORD, EQUALS_KEYWORD, INTO_KEYWORD)
  if (contextKeyword != null) eatToken()
  return contextKeyword
}

/**
 * Classifies a parenthesized group by the token that follows it. Examples: '(int)x' ends on
 * IDENTIFIER, giving ExplicitCast. '(a, b) = t' gives DeconstructionAssignment. '(x) => x' gives
 * Lambda. Anything else gives Unknown.
 */
internal fun PsiBuilder.getParenthesisKind(step: Int = 0): AfterRParenthResult {
  val point = mark()
  // Skips step tokens before the group. If no '(' follows them, nothing more is eaten, and the
  // classification reads the current token itself.
  repeat(step) { eatToken() }
  tryEatParenthesisList()
  val result = when (tokenType) {
    IDENTIFIER, THIS_KEYWORD, NULL_KEYWORD, NEW_KEYWORD, SWITCH_KEYWORD, LPARENTH -> AfterRParenthResult.ExplicitCast
    EQ, IN_KEYWORD -> AfterRParenthResult.DeconstructionAssignment
    LAMBDA_ARROW -> AfterRParenthResult.Lambda
    else -> AfterRParenthResult.Unknown
  }
  // The rollback undoes every token eaten above, so the builder ends at the same position whatever
  // the result.
  point.rollbackTo()
  return result
}

/**
 * Reads the current token. peekModifier reads the token step ahead, the next one by default.
 */
internal fun PsiBuilder.getModifier(): IElementType? = getModifier(tokenType, tokenText)
internal fun PsiBuilder.peekModifier(step: Int = 1): IElementType? = getModifier(peekToken(step), peekTokenText(step))

/**
 * Reserved modifiers come back as their own type. A contextual modifier arrives as an IDENTIFIER
 * and is matched by text: IDENTIFIER "async" gives ASYNC_KEYWORD, IDENTIFIER "foo" gives null. Any
 * other type, including null, also gives null.
 */
internal fun getModifier(tokenType: IElementType?, tokenText: String?): IElementType? {
  if (tokenType in nonContextualDeclarationModifiers) return tokenType
  if (tokenType != IDENTIFIER) return null
  return when (tokenText) {
    ASYNC_KEYWORD.text -> ASYNC_KEYWORD
    PARTIAL_KEYWORD.text -> PARTIAL_KEYWORD
    REQUIRED_KEYWORD.text -> REQUIRED_KEYWORD
    FILE_KEYWORD.text -> FILE_KEYWORD
    SCOPED_KEYWORD.text -> SCOPED_KEYWORD
    else -> null
  }
}

/**
 * Matching is exact and case-sensitive: "typevar" gives TypeParameter, while "Field" or an
 * unlisted word gives None.
 */
internal fun String.toAttributeLocation(): AttributeLocation = when (this) {
  "assembly" -> AttributeLocation.Assembly
  "event" -> AttributeLocation.Event
  "field" -> AttributeLocation.Field
  "method" -> AttributeLocation.Method
  "module" -> AttributeLocation.Module
  "param" -> AttributeLocation.Parameter
  "property" -> AttributeLocation.Property
  "return" -> AttributeLocation.Return
  "type" -> AttributeLocation.Type
  "typevar" -> AttributeLocation.TypeParameter
  else -> AttributeLocation.None
}

/**
 * Record forms are tried first. Each branch eats its keyword or keywords and returns the node type
 * to build. null means none matched, and a failed match in this chain does not call eatToken.
 */
internal fun PsiBuilder.tryScanClassInterfaceStructOrRecordDeclarationKeywords(): CsTypeDeclarationNode? {
  return tryScanRecordStart()
         ?: if (tryEatToken(CLASS_KEYWORD)) CsNode.CLASS_DECLARATION
         else if (tryEatToken(INTERFACE_KEYWORD)) CsNode.INTERFACE_DECLARATION
         else if (tryEatToken(STRUCT_KEYWORD)) CsNode.STRUCT_DECLARATION
         else null
}

private fun PsiBuilder.tryScanRecordStart(): CsTypeDeclarationNode? {
  // Handles 'record' first. 'record struct' gives STRUCTRECORD_DECLARATION. 'record', or 'record
  // class', gives CLASSRECORD_DECLARATION, since the 'class' is optional.
  if (tryEatRemapToken(RECORD_KEYWORD)) {
    return if (tryEatToken(STRUCT_KEYWORD)) CsNode.STRUCTRECORD_DECLARATION
    else {
      tryEatToken(CLASS_KEYWORD)
      CsNode.CLASSRECORD_DECLARATION
    }
  }

  // Handles 'class record R' and 'struct record R'. A third-token identifier is required, so
  // 'class record { }' returns null from the when below without eating.
  if (nextIsContextual(RECORD_KEYWORD) && nextIs(IDENTIFIER, 2)) {
    val result = when (tokenType) {
      CLASS_KEYWORD -> CsNode.CLASSRECORD_DECLARATION
      STRUCT_KEYWORD -> CsNode.STRUCTRECORD_DECLARATION
      else -> return null
    }
    eatToken()
    // Eats 'record' after the class or struct keyword, which eatToken has taken on the line above.
    tryEatRemapToken(RECORD_KEYWORD)
    return result
  }
  return null
}

internal fun getBaseTypeDeclarationKind(kind: IElementType, text: String): CSharpTokenNodeType? {
  if (kind == ENUM_KEYWORD
      || kind == CLASS_KEYWORD
      || kind == STRUCT_KEYWORD
      || kind == INTERFACE_KEYWORD
  ) {
    // The four type keywords map to themselves.
    return kind as CSharpTokenNodeType
  }

  // A contextual 'record' arrives as an IDENTIFIER and is recognized by its text. Every other
  // kind, DELEGATE_KEYWORD included, gives null.
  if (kind == IDENTIFIER) {
    if (text == RECORD_KEYWORD.text) {
      return RECORD_KEYWORD
    }
  }

  return null
}

/**
 * Eats a run of '.', '?' and '!' tokens. It returns true only if the run contained a '.' and an
 * IDENTIFIER follows. '?.Foo' and '!.Bar' give true. '? x' eats '?' and gives false, because there
 * is no dot.
 */
internal fun PsiBuilder.tryEatCallChainDelimeter(): Boolean {
  var questionCount = 0
  var hasDot = false
  while (true) {
    when (val token = tokenType) {
      DOT, QUEST, EXCL -> {
        when (token) {
          DOT -> {
            // A '.' or '!' resets the '?' count, so only two adjacent '?' tokens count as a
            // repeat.
            questionCount = 0
            hasDot = true
          }
          QUEST -> {
            ++questionCount
          }
          else -> {
            questionCount = 0
          }
        }
        eatToken()
        // The check runs after eatToken, so for '? ?' both tokens are consumed before false is
        // returned. Tokens eaten earlier in the run are not restored here.
        if (questionCount >= 2) return false
      }

      // A '??' token ends the scan with false, and it is not eaten.
      DOUBLE_QUEST -> return false

      else -> return hasDot && tokenType == IDENTIFIER
    }
  }
}

/**
 * The reserved-word modifiers that getModifier returns directly. Unlike
 * obviousDeclarationModifiers, this set also has readonly, unsafe, new and ref.
 */
internal val nonContextualDeclarationModifiers = TokenSet.create(
  PUBLIC_KEYWORD, PRIVATE_KEYWORD, PROTECTED_KEYWORD, INTERNAL_KEYWORD, STATIC_KEYWORD, ABSTRACT_KEYWORD,
  SEALED_KEYWORD, VIRTUAL_KEYWORD, OVERRIDE_KEYWORD, EXTERN_KEYWORD, VOLATILE_KEYWORD, READONLY_KEYWORD,
  UNSAFE_KEYWORD, NEW_KEYWORD, REF_KEYWORD
)

// modifiers that no statement can start with
internal val obviousDeclarationModifiers = TokenSet.create(
  PUBLIC_KEYWORD, PRIVATE_KEYWORD, PROTECTED_KEYWORD, INTERNAL_KEYWORD, STATIC_KEYWORD, ABSTRACT_KEYWORD,
  SEALED_KEYWORD, VIRTUAL_KEYWORD, OVERRIDE_KEYWORD, EXTERN_KEYWORD, VOLATILE_KEYWORD
)

/**
 * The keyword types that isPredefinedType accepts.
 */
private val predefinedTypes = TokenSet.create(
  BOOL_KEYWORD, BYTE_KEYWORD, SBYTE_KEYWORD, CHAR_KEYWORD, DECIMAL_KEYWORD, DOUBLE_KEYWORD, FLOAT_KEYWORD,
  INT_KEYWORD, UINT_KEYWORD, LONG_KEYWORD, ULONG_KEYWORD, SHORT_KEYWORD, USHORT_KEYWORD, OBJECT_KEYWORD,
  STRING_KEYWORD, VOID_KEYWORD
)

/**
 * Adds '!', '~', 'true' and 'false' to OPERATORS, for isAnyOverloadableOperator.
 */
private val overloadableOperators = TokenSet.orSet(OPERATORS, TokenSet.create(EXCL, TILDE, TRUE_KEYWORD, FALSE_KEYWORD))

/**
 * Tokens that isPatternExpressionTerminator treats as ending a pattern.
 */
private val patternExpressionTerminators = TokenSet.create(
  LAMBDA_ARROW, COMMA, SEMICOLON, COLON, RPARENTH, RBRACKET, RBRACE, ANDAND, OROR, QUEST, DOUBLE_QUEST, EQ
)

/**
 * Stored as texts because isPossibleAccessorModifier compares them against an IDENTIFIER's text.
 */
private val accessorKeywords = setOf(GET_KEYWORD.text, SET_KEYWORD.text, INIT_KEYWORD.text, ADD_KEYWORD.text, REMOVE_KEYWORD.text)

internal fun isDotOrColonColonOrDotDot(tokenType: IElementType?): Boolean =
  tokenType == DOT || tokenType == DOUBLE_COLON || tokenType == DOTDOT

/**
 * A null type, meaning eof, counts as a terminator, as it does in the other terminator checks
 * below.
 */
internal val IElementType?.isParenthesisTerminator: Boolean
  get() = this == null || this == RPARENTH || this == RBRACE

internal fun IElementType?.isPatternExpressionTerminator(): Boolean = this == null || this in patternExpressionTerminators

internal fun isPredefinedType(tokenType: IElementType?): Boolean = tokenType in predefinedTypes

/**
 * Covers ref, out, in, params, this and readonly. 'scoped' is left out.
 */
internal fun IElementType?.isParameterModifierExcludingScoped(): Boolean =
  this == REF_KEYWORD || this == OUT_KEYWORD || this == IN_KEYWORD || this == PARAMS_KEYWORD
  || this == THIS_KEYWORD || this == READONLY_KEYWORD

internal fun isOperatorKeyword(tokenType: IElementType?): Boolean = tokenType == OPERATOR_KEYWORD

internal fun IElementType?.isAnyOverloadableOperator(): Boolean = this in overloadableOperators

internal fun IElementType?.isNonContextualModifier(): Boolean = this in nonContextualDeclarationModifiers

/**
 * Only reserved tokens are checked, so a contextual start such as 'partial' or 'record' gives
 * false here.
 */
internal fun IElementType?.isPossibleStartOfTypeDeclaration(): Boolean =
  this in TYPE_DECLARATIONS || this in nonContextualDeclarationModifiers

/**
 * Also accepts '::', '(', 'delegate' and 'ref', as well as identifiers and predefined types.
 */
internal fun isPossibleTypeStart(tokenType: IElementType?): Boolean =
  tokenType == IDENTIFIER || tokenType == DOUBLE_COLON || tokenType == LPARENTH || tokenType == DELEGATE_KEYWORD
  || tokenType == REF_KEYWORD || isPredefinedType(tokenType)

internal fun isPossibleFunctionPointerParameterListStart(tokenType: IElementType?): Boolean =
  tokenType == LT || tokenType == LPARENTH

/**
 * '&&' binds tighter than '||', so the text is compared only for IDENTIFIER tokens.
 */
internal fun IElementType?.isStructOrRecordKeyword(text: String?): Boolean =
  this == STRUCT_KEYWORD || this == IDENTIFIER && text == RECORD_KEYWORD.text

internal fun isEnumMemberTerminator(tokenType: IElementType?): Boolean =
  tokenType == null || tokenType == COMMA || tokenType == SEMICOLON || tokenType == RBRACE

internal fun isLinqQueryTerminator(tokenType: IElementType?): Boolean =
  tokenType == null || tokenType == SEMICOLON || tokenType == RPARENTH || tokenType == RBRACKET || tokenType == RBRACE

internal fun isWhereConstrainsTerminator(tokenType: IElementType?): Boolean =
  tokenType == null || tokenType == LBRACE || tokenType == SEMICOLON || tokenType == LAMBDA_ARROW || tokenType == RBRACE

// an identifier or a keyword, such as an attribute target
internal fun isSomeWord(tokenType: IElementType?): Boolean = tokenType == IDENTIFIER || tokenType in KEYWORDS

/**
 * Looks only at the next token: '{' for the Kops form of unsafe.
 */
internal fun PsiBuilder.isUnsafeKopsStart(): Boolean = nextIs(LBRACE)

/**
 * Looks only at the next token: '(' for the Kops form of fixed.
 */
internal fun PsiBuilder.isFixedKopsStart(): Boolean = nextIs(LPARENTH)

// an anonymous method: 'delegate { }' or 'delegate (...) { }'
internal fun PsiBuilder.isDelegateKopsStart(): Boolean = nextIs(LBRACE) || nextIs(LPARENTH)

/**
 * 'default' counts as a switch label only when ':' follows it.
 */
internal fun PsiBuilder.isDefaultSwitchArmStarts(): Boolean = tokenType == DEFAULT_KEYWORD && nextIs(COLON)

internal fun PsiBuilder.isSwitchBranchStarts(): Boolean = tokenType == CASE_KEYWORD || isDefaultSwitchArmStarts()

/**
 * 'delegate' starts a type declaration, as in 'delegate void D();', only when it is neither
 * 'delegate {', 'delegate (' nor 'delegate*'. A contextual 'record' counts only when an
 * identifier, 'class' or 'struct' follows it.
 */
internal fun PsiBuilder.isTypeDeclarationStart(): Boolean = when (tokenType) {
  DELEGATE_KEYWORD -> !isDelegateKopsStart() && !nextIs(ASTERISK)
  in TYPE_DECLARATIONS -> true
  else -> currentIsContextual(RECORD_KEYWORD) && peekToken().let { it == IDENTIFIER || it == CLASS_KEYWORD || it == STRUCT_KEYWORD }
}

/**
 * 'Name(' is taken as a constructor only in type scope, after obvious modifiers, or after
 * attributes. In a method body, 'Foo();' with none of these gives false.
 */
internal fun isConstructorDeclarationStart(
  builder: PsiBuilder,
  scope: DeclartationScope,
  modifiers: ModifiersKind,
  hasAttributes: Boolean
): Boolean =
  (scope == DeclartationScope.Type || modifiers == ModifiersKind.ObviousModifiers || hasAttributes)
  && builder.tokenType == IDENTIFIER && builder.nextIs(LPARENTH)

/**
 * 'await' counts as the keyword only when a token that can start its operand follows it, for
 * example 'await x', 'await (t)', 'await using' or 'await foreach'. 'await;' and 'await = 1' give
 * false.
 */
internal fun isAwaitContextualKeyword(builder: PsiBuilder): Boolean {
  if (!builder.currentIsContextual(AWAIT_KEYWORD)) return false
  val next = builder.peekToken()
  return next == IDENTIFIER || next == LPARENTH || next == NEW_KEYWORD || next == THIS_KEYWORD || next == BASE_KEYWORD
         || next == USING_KEYWORD || next == FOREACH_KEYWORD || next in SIMPLE_LITERALS || next in STRINGS
         || isPredefinedType(next)
}

/**
 * Without a following '(', 'nameof' gives false.
 */
internal fun isNameofOperator(builder: PsiBuilder): Boolean =
  builder.currentIsContextual(NAMEOF_KEYWORD) && builder.nextIs(LPARENTH)

// local variables and constants are declared in bodies and statements, or at the top level of a file
internal fun isPossibleVarDefinition(scope: DeclartationScope, modifiers: ModifiersKind): Boolean =
  scope != DeclartationScope.Type && modifiers != ModifiersKind.ObviousModifiers

// the name of a field, or of an event declared without accessors, is followed by one of these
internal fun isFieldDeclaration(builder: PsiBuilder, isEvent: Boolean): Boolean {
  if (builder.tokenType != IDENTIFIER) return false
  return when (builder.peekToken()) {
    // A name followed by '=', ';', ',', '[', 'in', ')' or eof counts.
    EQ, SEMICOLON, COMMA, LBRACKET, IN_KEYWORD, RPARENTH, null -> true
    // A following '{' counts only when isEvent is true.
    LBRACE -> isEvent
    else -> false
  }
}

/**
 * Matches 'where T :'. The identifier must be followed by ':', so 'where' used as a plain name
 * gives false.
 */
internal fun isCurrentTokenWhereOfConstraintClause(builder: PsiBuilder): Boolean =
  builder.currentIsContextual(WHERE_KEYWORD) && builder.nextIs(IDENTIFIER) && builder.nextIs(COLON, 2)

internal fun isFunctionPointerStart(builder: PsiBuilder): Boolean =
  builder.tokenType == DELEGATE_KEYWORD && builder.nextIs(ASTERISK)

/**
 * 'this' is accepted as well as an identifier.
 */
internal fun PsiBuilder.isPossibleMemberName(): Boolean = tokenType == IDENTIFIER || tokenType == THIS_KEYWORD

/**
 * 'partial' counts only before a type declaration keyword or a contextual 'record'.
 */
internal fun PsiBuilder.isPartialType(): Boolean =
  currentIsContextual(PARTIAL_KEYWORD) && (peekToken() in TYPE_DECLARATIONS || nextIsContextual(RECORD_KEYWORD))

// the token after the current modifier is an accessor keyword or another modifier
internal fun PsiBuilder.isPossibleAccessorModifier(): Boolean =
  peekToken().let { it == IDENTIFIER && peekTokenText() in accessorKeywords || it.isNonContextualModifier() }

/**
 * An enum member starts with its name or with '[' for attributes.
 */
internal val PsiBuilder.isPossibleEnumMemberDeclaration: Boolean
  get() = tokenType == IDENTIFIER || tokenType == LBRACKET

/**
 * Matches only '[assembly:' and '[module:', comparing the identifier's text.
 */
internal fun PsiBuilder.isPossibleGlobalAttributeDeclaration(): Boolean =
  tokenType == LBRACKET && nextIs(IDENTIFIER) && nextIs(COLON, 2)
  && peekTokenText().let { it == ASSEMBLY_KEYWORD.text || it == MODULE_KEYWORD.text }

internal fun isEndOfTypeParameterList(builder: PsiBuilder): Boolean =
  when (builder.tokenType) {
    // Any of these tokens, or eof, ends a type parameter list.
    null, SEMICOLON, LBRACE, RBRACE, RPARENTH, RBRACKET, EQ, LAMBDA_ARROW -> true
    else -> false
  }

// '+' followed by a string, or by a literal or a name that ends its operand
internal fun isConcatenationMemberAhead(builder: PsiBuilder): Boolean {
  // Only a '+' can join a concatenation.
  if (builder.tokenType != PLUS) return false
  val next = builder.peekToken()
  // A string after '+' is enough, whatever follows it.
  if (next in STRINGS) return true
  if (next !in SIMPLE_LITERALS && next != IDENTIFIER) return false
  val after = builder.peekToken(2)
  // For '+ 1' at eof the result is true. Otherwise the token two ahead must be in
  // CONCATENATION_STOPPERS.
  return after == null || after in CONCATENATION_STOPPERS
}

// 'new(...)' without a type, unlike a tuple type 'new (int, int)[n]'
internal fun isImplicitObjectCreation(builder: PsiBuilder): Boolean =
  builder.checkAhead { tryEatParenthesisList() && tokenType != LBRACKET }

/**
 * Matches 'X = ...', an identifier directly followed by '='.
 */
internal fun isNamedAssignment(builder: PsiBuilder): Boolean = builder.tokenType == IDENTIFIER && builder.nextIs(EQ)

/**
 * Whether the token [step] ahead starts a type followed by a name, as in a declaration: true or false where
 * the next two tokens tell, null where they don't. [allowPredefinedType] lets a predefined type start one.
 */
internal fun PsiBuilder.isPossibleTypedIdentifierStart(step: Int, allowPredefinedType: Boolean): Boolean? {
  // Examples with step 0: 'Foo bar' gives true, 'Foo(' and 'Foo {' give false, and 'Foo.Bar' or
  // 'Foo<' give null. 'int x' gives true when allowPredefinedType is set, and 'int (' gives false.
  // Without that flag, 'int' is not an IDENTIFIER, so both give false.
  val token = peekToken(step)
  val next = peekToken(step + 1)
  return when {
    allowPredefinedType && isPredefinedType(token) -> next == IDENTIFIER
    token != IDENTIFIER -> false
    next == IDENTIFIER -> true
    next == LPARENTH || next == LBRACE -> false
    else -> null
  }
}
