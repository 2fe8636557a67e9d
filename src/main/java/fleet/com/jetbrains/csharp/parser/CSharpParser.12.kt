package fleet.com.jetbrains.csharp.parser

import fleet.com.intellij.lang.LightPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lang.PsiParser
import fleet.com.intellij.psi.tree.IElementType

open class CSharpParser : PsiParser, LightPsiParser {

  /** Current nesting depth across the stack-guarded parsing helpers. */
  private var depth = 0

  /** True once the nesting depth exceeds the limit; further nested parsing should bail out. */
  private val tooDeep: Boolean
    get() = depth > MAX_RECURSION_DEPTH

  /**
   * Runs [action] inside a marker of [nodeType], or [ifTooDeep] instead once the nesting depth
   * limit is exceeded. The marker is dropped and false returned if [action] consumed no tokens.
   */
  private inline fun PsiBuilder.parseWithStackGuard(
    nodeType: IElementType,
    ifTooDeep: PsiBuilder.() -> Boolean,
    action: PsiBuilder.() -> Unit,
  ): Boolean {
    depth++
    if (tooDeep) {
      val res = ifTooDeep()
      depth--
      return res
    }
    val startOffset = rawTokenIndex()
    val marker = mark()
    action()

    val success = if (startOffset == rawTokenIndex()) {
      marker.drop()
      false
    }
    else {
      marker.done(nodeType)
      true
    }
    depth--
    return success
  }

  /** Variant of [parseWithStackGuard] that only guards the nesting depth without markers. */
  private inline fun <T> PsiBuilder.doWithStackGuard(
    ifTooDeep: PsiBuilder.() -> T,
    action: PsiBuilder.() -> T,
  ): T {
    depth++
    if (tooDeep) {
      val res = ifTooDeep()
      depth--
      return res
    }
    val res = action()
    depth--
    return res
  }

  private fun PsiBuilder.tryScanPatternExpressionPart(): Boolean {
    when (tokenType) {
      CSharpTokenType.NULL_KEYWORD -> eatToken()
      CSharpTokenType.LBRACE -> parsePropertyPatternClause()
      CSharpTokenType.LPARENTH -> tryParseDeconstruction(false)
      CSharpTokenType.LBRACKET -> parseBracketPatternExpression()

      CSharpTokenType.IDENTIFIER -> {
        if (tryEatRemapToken(CSharpTokenType.UNDERSCORE_KEYWORD)) {
          return true
        }
        val nextToken = peekToken()
        if (!isPatternExpressionTerminator(nextToken)
            && tryRemap(CSharpTokenType.AND_KEYWORD,
                        CSharpTokenType.OR_KEYWORD,
                        CSharpTokenType.NOT_KEYWORD,
                        CSharpTokenType.WHEN_KEYWORD) != null) {
          return true
        }
        return when (nextToken) {
          CSharpTokenType.IDENTIFIER -> {
            // type is pretty much impossible to distinguish from a field name, so we just parse some of them(preferably enough to process)
            if (isPatternExpressionTerminator(peekToken(2))
                && !tryEatRemapToken(CSharpTokenType.VAR_KEYWORD)) {
              tryParseType()
            }

            tryEatToken(CSharpTokenType.IDENTIFIER)
          }
          CSharpTokenType.LPARENTH -> tryEatRemapToken(CSharpTokenType.VAR_KEYWORD)
          else -> false
        }
      }
      else -> return false
    }
    return true
  }

  private fun PsiBuilder.tryParsePropertyPattern(): Boolean {
    if (tokenType != CSharpTokenType.IDENTIFIER) {
      return false
    }
    while (tokenType == CSharpTokenType.IDENTIFIER) {
      parse(CsNode.FIELD_USAGE_ROLE) {
        eatToken()
      }

      tryParseBracketListOfStatements()

      if (!tryEatToken(CSharpTokenType.COLON) && tryEatCallChainDelimeter()) {
        continue
      }
      else {
        break
      }
    }
    while (tokenType != CSharpTokenType.COMMA && tokenType != CSharpTokenType.RBRACE && tokenType != null) {
      scanPatternExpressionPart()
    }
    return true
  }

  private fun PsiBuilder.parseBracketListOfStatements(): Boolean =
    parseWithStackGuard(CsNode.BRACKET_LIST, ifTooDeep = { tryEatBracketsList() }) {
      eatToken()
      while (!addBreakNodeIfEof()) {
        if (tryEatAnyToken(CSharpTokenType.RBRACKET) || tokenType == CSharpTokenType.RBRACE) {
          break
        }

        if (!tryParseStatement(false, DeclartationScope.Statement)) {
          eatToken()
        }
      }
    }

  /**
   * Scans the tokens of one statement and returns the kind of node they form, or null if the
   * statement was parsed unambiguously or the scan stopped at a closing token or comma.
   */
  private fun PsiBuilder.tryScanStatementTokens(scope: DeclartationScope, canSkipSemicolon: Boolean, returnOnComma: Boolean): CsStatementNode? {
    forcePsiCachesWorkaround()

    if (tryParseUnambiguousStatement(scope)) {
      if (canSkipSemicolon) {
        tryEatToken(CSharpTokenType.SEMICOLON)
      }
      return null
    }

    // SomeAttribute] int a; is ambiguous so lowering its priority
    var initialCall = true
    while (true) {
      var hasUndoneLBrace = tokenType == CSharpTokenType.LBRACE
      while (true) {
        val opeStartedEvenHere =
          if (initialCall) {
            initialCall = false
            tryScanUnambiguousExpressionPart()
          }
          else {
            tryParseUnambiguousStatement(scope) || tryScanUnambiguousExpressionPart()
          }

        if (opeStartedEvenHere) {
          if (tokenType != CSharpTokenType.DOT && (hasUndoneLBrace || previousToken() == CSharpTokenType.RBRACE)) {
            if (canSkipSemicolon) {
              tryEatToken(CSharpTokenType.SEMICOLON)
            }
            return CsNode.GENERAL_KOPS_ELEMENT
          }
          if (previousToken() == CSharpTokenType.SEMICOLON) {
            return CsNode.LINE_STATEMENT
          }
          val currentToken = tokenType
          if (currentToken == CSharpTokenType.LBRACE) {
            hasUndoneLBrace = true
            continue
          }
          if (currentToken != CSharpTokenType.SEMICOLON
              && currentToken != CSharpTokenType.RPARENTH
              && currentToken != CSharpTokenType.RBRACKET
              && currentToken != CSharpTokenType.RBRACE
              && (currentToken != CSharpTokenType.COMMA || !returnOnComma)) {
            continue
          }
        }

        if (tokenType == CSharpTokenType.SEMICOLON) {
          if (canSkipSemicolon) {
            eatToken() //currentToken is ';'
          }
          return if (hasUndoneLBrace) CsNode.GENERAL_KOPS_ELEMENT
          else CsNode.LINE_STATEMENT
        }
        if (hasUndoneLBrace) {
          return CsNode.GENERAL_KOPS_ELEMENT
        }
        when (tokenType) {
          CSharpTokenType.RPARENTH, CSharpTokenType.RBRACKET -> return null
          CSharpTokenType.COMMA -> if (returnOnComma) return null
          CSharpTokenType.RBRACE -> return CsNode.LINE_STATEMENT
          null -> {
            addBreakNodeIfEof()
            return CsNode.LINE_STATEMENT
          }
        }
        eatToken()
        break
      }
    }
  }

  private fun PsiBuilder.eatUntilColon() {
    var iterations = 0
    while (tokenType != null && tokenType != CSharpTokenType.COLON && tokenType != CSharpTokenType.RBRACE) {
      if (iterations > 0 && tryEatRemapToken(CSharpTokenType.WHEN_KEYWORD)) {
        continue
      }

      if (tokenType == CSharpTokenType.IDENTIFIER && nextIs(CSharpTokenType.COLON)) {
        eatToken()
      }
      else if (isSwitchBranchStarts(this)) {
        eatToken()
      }
      else if (tryParseUnambiguousStatement(DeclartationScope.Statement)
          || tryScanUnambiguousExpressionPart()) {
        //handled
      }
      else {
        eatToken()
      }
      ++iterations
    }
  }

  private fun PsiBuilder.scanBaseList() {
    val currentToken = tryEatToken(CSharpTokenType.COLON)
    if (!currentToken) return
    tryScanTypeWithModifier()
    tryParseParenthesizedParameterList(CsNode.LINE_STATEMENT)

    while (true) {
      if (tokenType == CSharpTokenType.LBRACE) break
      if (tokenType == CSharpTokenType.SEMICOLON) break
      if (isCurrentTokenWhereOfConstraintClause(this)) break
      if (!tryEatToken(CSharpTokenType.COMMA)) {
        if (!tryScanTypeWithModifier()) {
          break
        }
      }
    }
  }

  private fun PsiBuilder.tryScanAnonymousVarDefinitionOrRollback(): Boolean {
    // false-positive check
    val type = peekToken()
    if (type == CSharpTokenType.DOT
        || type == CSharpTokenType.LBRACKET
        || CSharpTokenType.OPERATORS.contains(type)) {
      return false
    }
    if ((type == CSharpTokenType.LPARENTH) && getParenthesisKind(1) != AfterRParenthResult.DeconstructionAssignment) {
      return false
    }
    return if (tryEatRemapToken(CSharpTokenType.VAR_KEYWORD)) {
      if (!tryParseDeconstruction(true)) {
        tryParseDeclarationIdRole()
      }
      true
    }
    else {
      false
    }
  }

  private fun PsiBuilder.scanFromClause() {
    forcePsiCachesWorkaround()
    if (peekToken() != CSharpTokenType.IN_KEYWORD) {
      tryParseType()
    }
    tryEatToken(CSharpTokenType.IN_KEYWORD)
  }

  private fun PsiBuilder.scanJoinClause() {
    if (peekToken() != CSharpTokenType.IN_KEYWORD) {
      tryParseType()
    }
    tryEatToken(CSharpTokenType.IDENTIFIER)
    tryEatToken(CSharpTokenType.IN_KEYWORD)
  }

  private fun PsiBuilder.scanLetClause() {
    tryEatToken(CSharpTokenType.IDENTIFIER)
    tryEatToken(CSharpTokenType.EQ)
  }

  private fun PsiBuilder.isPartOfInterfaceName(): Boolean {
    val tokenType = tokenType
    if (tokenType == CSharpTokenType.OPERATOR_KEYWORD || tokenType == null) {
      return false
    }
    // look ahead and roll back afterwards
    val currentPoint = mark()

    val offset = currentOffset

    scanNamedTypePart()

    val wasAdvanced = currentOffset > offset
    val isDone = isDotOrColonColonOrDotDot(this.tokenType)
        || wasAdvanced && this.tokenType != CSharpTokenType.LPARENTH

    currentPoint.rollbackTo()
    return isDone
  }
}

private const val MAX_RECURSION_DEPTH: Int = 200
