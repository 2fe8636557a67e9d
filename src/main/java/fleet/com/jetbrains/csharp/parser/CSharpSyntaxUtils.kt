package fleet.com.jetbrains.csharp.parser

import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.*

internal val eatAll: (PsiBuilder).() -> Boolean = PsiBuilder::eatAll

internal fun PsiBuilder.tryRemapPropertyAccessorKeyword(): Boolean =
  tryRemap(
    GET_KEYWORD, SET_KEYWORD, INIT_KEYWORD, ADD_KEYWORD, REMOVE_KEYWORD
  ) != null

internal fun PsiBuilder.eatAll(): Boolean {
  while (!eof()) {
    eatToken()
  }
  return true
}

internal fun PsiBuilder.tryEatParenthesisList(): Boolean {
  if (!tryEatToken(LPARENTH)) return false
  return eatToRParenth()
}

internal fun PsiBuilder.tryEatBracketsList(): Boolean {
  if (!tryEatToken(LBRACKET)) return false
  return eatToRBracket()
}

internal fun PsiBuilder.tryEatBracesList(): Boolean {
  if (!tryEatToken(LBRACE)) return false
  return eatToRBrace()
}

internal fun PsiBuilder.eatToRParenth(): Boolean = eatToClosingBrace(LPARENTH, RPARENTH)

internal fun PsiBuilder.eatToRBracket(): Boolean = eatToClosingBrace(LBRACKET, RBRACKET)

internal fun PsiBuilder.eatToRBrace(): Boolean = eatToClosingBrace(LBRACE, RBRACE)

internal fun PsiBuilder.eatToEndOfStatement(): Boolean {
  val position = currentOffset
  while (true) {
    when (tokenType) {
      // a braced block ends the statement
      LBRACE -> {
        tryEatBracesList()
        return currentOffset > position
      }
      LPARENTH -> tryEatParenthesisList()
      LBRACKET -> tryEatBracketsList()
      SEMICOLON -> return currentOffset > position
      null -> return currentOffset > position
      else -> {
        when (peekToken()) {
          RBRACE, RPARENTH, RBRACKET, COLON -> return currentOffset > position
          else -> {}
        }
        advanceLexer()
      }
    }
  }
}

private fun PsiBuilder.eatToClosingBrace(
  open: CSharpTokenNodeType,
  close: CSharpTokenNodeType
): Boolean {
  var parenthCount = 1
  while (true) {
    when (tokenType) {
      open -> parenthCount++
      close -> {
        --parenthCount
        if (parenthCount == 0) {
          advanceLexer()
          return true
        }
      }
      null -> return false
    }
    advanceLexer()
  }
}

internal fun PsiBuilder.addBreakNodeIfEof(): Boolean =
  if (eof()) {
    mark().done(CsNode.UNEXPECTED_END_OF_NODE)
    true
  }
  else {
    false
  }

internal fun PsiBuilder.eatUntilNextFunctionPointerParameter(): Boolean =
  eatCommaOrUntilStopToken(
    RBRACKET, EQ, LT, LPARENTH, RPARENTH, SEMICOLON, RBRACE
  )

internal fun PsiBuilder.eatCommaOrUntilStopToken(vararg stopTokens: IElementType): Boolean {
  while (tokenType != COMMA) {
    if (tokenType == null || stopTokens.contains(tokenType)) return false
    eatToken()
  }

  return true
}

internal fun PsiBuilder.tryScanFunctionPointerParameter(): Boolean =
  if (tryRemap(CDECL_KEYWORD, STDCALL_KEYWORD, THISCALL_KEYWORD, FASTCALL_KEYWORD) != null) {
    eatToken()
    true
  }
  else {
    tryEatAnyToken(IDENTIFIER, CDECL_KEYWORD, STDCALL_KEYWORD, THISCALL_KEYWORD, FASTCALL_KEYWORD)
  }

internal fun PsiBuilder.tryParseGlobalAliasKeyword(): Boolean {
  if (!currentIsContextual(GLOBAL_KEYWORD)) return false

  val nodeType = CsNode.CONTEXTUAL_KEYWORD_WRAPPER
  val rawTokenBefore = rawTokenIndex()
  val mark = mark()
  eatToken()
  val rawTokenAfter = rawTokenIndex()
  if (rawTokenBefore == rawTokenAfter) {
    mark.drop()
  }
  else {
    mark.done(nodeType)
  }
  return true
}

internal fun PsiBuilder.tryEatRemapLinqQueryContextualKeyword(): CSharpKeywordTokenNodeType? {
  val contextKeyword =
    tryRemap(FROM_KEYWORD, JOIN_KEYWORD, LET_KEYWORD, GROUP_KEYWORD, BY_KEYWORD, SELECT_KEYWORD,
             ORDERBY_KEYWORD, ASCENDING_KEYWORD, DESCENDING_KEYWORD, WHERE_KEYWORD,
             JOIN_KEYWORD, ON_KEYWORD, EQUALS_KEYWORD, INTO_KEYWORD)
  if (contextKeyword != null) eatToken()
  return contextKeyword
}

internal fun PsiBuilder.getParenthesisKind(step: Int = 0): AfterRParenthResult {
  val point = mark()
  repeat(step) { eatToken() }
  tryEatParenthesisList()
  val result = when (tokenType) {
    IDENTIFIER, THIS_KEYWORD, NULL_KEYWORD, NEW_KEYWORD, SWITCH_KEYWORD, LPARENTH -> AfterRParenthResult.ExplicitCast
    EQ, IN_KEYWORD -> AfterRParenthResult.DeconstructionAssignment
    LAMBDA_ARROW -> AfterRParenthResult.Lambda
    else -> AfterRParenthResult.Unknown
  }
  point.rollbackTo()
  return result
}

internal fun PsiBuilder.getModifier(): IElementType? = getModifier(tokenType, tokenText)
internal fun PsiBuilder.peekModifier(step: Int = 1): IElementType? = getModifier(peekToken(step), peekTokenText(step))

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

internal fun PsiBuilder.tryScanClassInterfaceStructOrRecordDeclarationKeywords(): CsTypeDeclarationNode? {
  return tryScanRecordStart()
         ?: if (tryEatToken(CLASS_KEYWORD)) CsNode.CLASS_DECLARATION
         else if (tryEatToken(INTERFACE_KEYWORD)) CsNode.INTERFACE_DECLARATION
         else if (tryEatToken(STRUCT_KEYWORD)) CsNode.STRUCT_DECLARATION
         else null
}

private fun PsiBuilder.tryScanRecordStart(): CsTypeDeclarationNode? {
  if (tryEatRemapToken(RECORD_KEYWORD)) {
    return if (tryEatToken(STRUCT_KEYWORD)) CsNode.STRUCTRECORD_DECLARATION
    else {
      tryEatToken(CLASS_KEYWORD)
      CsNode.CLASSRECORD_DECLARATION
    }
  }

  if (nextIsContextual(RECORD_KEYWORD) && nextIs(IDENTIFIER, 2)) {
    val result = when (tokenType) {
      CLASS_KEYWORD -> CsNode.CLASSRECORD_DECLARATION
      STRUCT_KEYWORD -> CsNode.STRUCTRECORD_DECLARATION
      else -> return null
    }
    eatToken()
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
    return kind as CSharpTokenNodeType
  }

  if (kind == IDENTIFIER) {
    if (text == RECORD_KEYWORD.text) {
      return RECORD_KEYWORD
    }
  }

  return null
}

internal fun PsiBuilder.tryEatCallChainDelimeter(): Boolean {
  var questionCount = 0
  var hasDot = false
  while (true) {
    when (val eat = tokenType) {
      DOT, QUEST, EXCL -> {
        when (eat) {
          DOT -> {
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
        if (questionCount >= 2) return false
      }

      DOUBLE_QUEST -> return false

      else -> return hasDot && tokenType == IDENTIFIER
    }
  }
}
