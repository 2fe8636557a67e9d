package fleet.com.jetbrains.csharp.parser

import fleet.com.intellij.lang.LightPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lang.PsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.AWAIT_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.CATCH_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.COLON
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.COMMA
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.DO_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.ELSE_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.FINALLY_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.GT
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.IDENTIFIER
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.IF_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.IN_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LBRACE
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LPARENTH
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.OUT_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.PP_START_REGION
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.RBRACE
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.REF_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.SCOPED_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.SEMICOLON
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.TRY_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.USING_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.WHEN_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.WHILE_KEYWORD
import fleet.com.jetbrains.csharp.parser.CsNode.CASE_ARM
import fleet.com.jetbrains.csharp.parser.CsNode.CASE_STATEMENTS_LIST
import fleet.com.jetbrains.csharp.parser.CsNode.DO_WHILE_ELEMENT
import fleet.com.jetbrains.csharp.parser.CsNode.GENERAL_PREPROCESSOR_DIRECTIVE
import fleet.com.jetbrains.csharp.parser.CsNode.IF_ELSE_ELEMENT
import fleet.com.jetbrains.csharp.parser.CsNode.REGION_START_PREPROCESSOR_DIRECTIVE
import fleet.com.jetbrains.csharp.parser.CsNode.TRY_CATCH_ELEMENT
import fleet.com.jetbrains.csharp.parser.CsNode.USING_ELEMENT
import fleet.com.jetbrains.csharp.parser.CsNode.USING_SCOPED_STATEMENT
import fleet.com.jetbrains.csharp.parser.CsNode.VARIABLE_DEFINITION_STATEMENT

open class CSharpParser : PsiParser, LightPsiParser {
  private fun PsiBuilder.parseKOPS(type: CsKopsNode): Boolean {
    val marker = rawTokenIndex()
    return with(mark()) {
      eatToken()
      tryParseParenthesesList()
      scanStatement(scope = DeclartationScope.Statement)
      if (marker == rawTokenIndex()) {
        drop()
        false
      }
      else {
        done(type)
        true
      }
    }
  }

  private fun PsiBuilder.parseTryCatch(): Boolean {
    val marker = rawTokenIndex()
    return with(mark()) {
      tryEatToken(TRY_KEYWORD)
      scanStatement(scope = DeclartationScope.Statement)
      while (tryEatAnyToken(FINALLY_KEYWORD, CATCH_KEYWORD)) {
        tryParseParenthesizedParameterList(VARIABLE_DEFINITION_STATEMENT)
        if (tryEatRemapToken(WHEN_KEYWORD) || tryEatToken(IF_KEYWORD))
          tryParseParenthesesList()
        scanStatement(scope = DeclartationScope.Statement)
      }
      if (marker == rawTokenIndex()) {
        drop()
        false
      }
      else {
        done(TRY_CATCH_ELEMENT)
        true
      }
    }
  }

  private fun PsiBuilder.parseIfElse(): Boolean {
    val marker = rawTokenIndex()
    return with(mark()) {
      do {
        tryEatToken(IF_KEYWORD)
        tryParseParenthesesList()
        if (tokenType != ELSE_KEYWORD)
          scanStatement(scope = DeclartationScope.Statement)
      }
      while (tryEatToken(ELSE_KEYWORD))
      if (marker == rawTokenIndex()) {
        drop()
        false
      }
      else {
        done(IF_ELSE_ELEMENT)
        true
      }
    }
  }

  private fun PsiBuilder.parseDoWhile(): Boolean {
    val marker = rawTokenIndex()
    return with(mark()) {
      tryEatToken(DO_KEYWORD)
      scanStatement(scope = DeclartationScope.Statement)
      if (tryEatToken(WHILE_KEYWORD)) {
        tryParseParenthesesList()
        tryEatToken(SEMICOLON)
      }
      if (marker == rawTokenIndex()) {
        drop()
        false
      }
      else {
        done(DO_WHILE_ELEMENT)
        true
      }
    }
  }

  private fun PsiBuilder.parseUsingStatement(): Boolean {
    val resultMarker = mark()
    val marker = rawTokenIndex()
    val nodeType = scanUsingStatement()
    return when {
      nodeType == null -> {
        resultMarker.drop()
        marker != rawTokenIndex()
      }
      marker == rawTokenIndex() -> {
        // no tokens consumed
        resultMarker.drop()
        false
      }
      else -> {
        resultMarker.done(nodeType)
        true
      }
    }
  }

  private fun PsiBuilder.scanUsingStatement(): IElementType? {
    tryEatRemapToken(AWAIT_KEYWORD)
    tryEatToken(USING_KEYWORD)
    tryEatRemapToken(AWAIT_KEYWORD)
    if (tokenType == LPARENTH || tokenType == LBRACE) {
      scanStatement(scope = DeclartationScope.Body)
      return USING_ELEMENT
    }
    tryEatRemapPossibleScopedKeyword(false)
    if (!tryScanVarDefinitionStatementOrRollback())
      // then it should be plain expression
      scanStatement(false, scope = DeclartationScope.Body)
    return USING_SCOPED_STATEMENT
  }

  private fun PsiBuilder.parseSwitchStatementArm(): Boolean {
    val marker = rawTokenIndex()
    return with(mark()) {
      eatToken()
      when {
        tokenType == RBRACE -> { /* do nothing */
        }
        tokenType == COLON -> { /* do nothing */
        }
        nextIs(COLON) -> {
          eatToken()
        }
        else -> {
          val isPattern = with(mark()) {
            val patternMarker = rawTokenIndex()
            val scanned = tryParseType() && tokenType == CSharpTokenType.IDENTIFIER && !currentIsContextual(WHEN_KEYWORD)
            if (!scanned) {
              rollbackTo()
              return@with false
            }

            eatUntilColon()
            drop()
            return@with patternMarker != rawTokenIndex()
          }
          if (!isPattern) {
            eatUntilColon()
          }
        }
      }

      if (tryEatToken(COLON) && !isSwitchBranchStarts()) {
        with(mark()) {
          val markIndex = rawTokenIndex()
          var elementsInList = 0
          if (tokenType == LBRACE) {
            elementsInList--
          }
          while (tryScanNext(DeclartationScope.Statement)) {
            elementsInList++
            if (isSwitchBranchStarts()) break
          }
          // do not break our nodes semantic, add a break; statement
          if (addBreakNodeIfEof()) elementsInList++
          val nodeType = if (elementsInList == 0) null else CASE_STATEMENTS_LIST
          if (nodeType == null) {
            drop()
            if (markIndex != rawTokenIndex()) {
            }
          }
          else if (markIndex == rawTokenIndex()) drop() else done(nodeType)
        }
      }
      if (marker == rawTokenIndex()) {
        drop()
        false
      }
      else {
        done(CASE_ARM)
        true
      }
    }
  }

  private fun PsiBuilder.eatUntilColon() {
    while (!eof() && tokenType != COLON && tokenType != RBRACE)
      eatToken()
  }

  private fun PsiBuilder.tryEatRemapPossibleScopedKeyword(isFunctionPointerParameter: Boolean): Boolean {
    if (!currentIsContextual(SCOPED_KEYWORD)) return false
    // "scoped ref", "scoped out" or "scoped in"
    return when (peekToken(1)) {
      REF_KEYWORD,
      OUT_KEYWORD,
      IN_KEYWORD -> tryEatRemapToken(SCOPED_KEYWORD)
      else -> {
        val canBeType = with(mark()) {
          eatToken()
          val noError = scanType() ||
            if (isFunctionPointerParameter) tokenType != COMMA && tokenType != GT
            else tokenType != IDENTIFIER
          rollbackTo()
          noError
        }
        canBeType && tryEatRemapToken(SCOPED_KEYWORD)
      }
    }
  }

  private fun PsiBuilder.parsePreprocessorDirective(): Boolean {
    return with(mark()) {
      val marker = rawTokenIndex()
      eatToken() // eat #

      val nodeType =
        if (tokenType == PP_START_REGION) {
          eatToNewLine()
          REGION_START_PREPROCESSOR_DIRECTIVE
        }
        else {
          eatToNewLine()
          GENERAL_PREPROCESSOR_DIRECTIVE
        }
      if (nodeType == null) {
        drop()
        marker != rawTokenIndex()
      }
      else if (marker == rawTokenIndex()) {
        drop()
        false
      }
      else {
        done(nodeType)
        true
      }
    }
  }

  private fun PsiBuilder.tryParseParenthesisExpression(): Boolean {
    if (tokenType != LPARENTH) return false

    when (getParenthesisKind()) {
      AfterRParenthResult.Lambda -> parseLambda(false)
      AfterRParenthResult.Unknown -> tryParseParenthesesList()
      AfterRParenthResult.DeconstructionAssignment -> tryParseDeconstruction(false)
      AfterRParenthResult.ExplicitCast -> {
        tryParseParenthesesList {
          tryParseType()
          eatToRParenth()
        }
      }
    }

    return true
  }
}
