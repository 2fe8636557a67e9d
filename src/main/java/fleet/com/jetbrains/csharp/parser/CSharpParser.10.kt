package fleet.com.jetbrains.csharp.parser

import fleet.com.intellij.lang.LightPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lang.PsiParser
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.ASTERISK
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.COMMA
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.DELEGATE_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.DOUBLE_COLON
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.DYNAMIC_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.GT
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.IDENTIFIER
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.IN_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LBRACE
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LBRACKET
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LPARENTH
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LT
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.MANAGED_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.NEW_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.OUT_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.PARTIAL_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.QUEST
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.RBRACE
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.RBRACKET
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.READONLY_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.REF_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.RPARENTH
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.SCOPED_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.UNMANAGED_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.VOID_KEYWORD
import fleet.com.jetbrains.csharp.parser.CsNode.CONTEXTUAL_KEYWORD_WRAPPER
import fleet.com.jetbrains.csharp.parser.CsNode.FUNCTION_POINTER_ARG_LIST_ROLE
import fleet.com.jetbrains.csharp.parser.CsNode.LINE_STATEMENT
import fleet.com.jetbrains.csharp.parser.CsNode.NAMESPACE_ALIAS_ROLE
import fleet.com.jetbrains.csharp.parser.CsNode.TUPLE_FIELD_ROLE
import fleet.com.jetbrains.csharp.parser.CsNode.TYPE_USAGE_ROLE

open class CSharpParser : PsiParser, LightPsiParser {
  private var depth = 0

  private fun isPossibleNewExpression(builder: PsiBuilder): Boolean {
    if (builder.tokenType != NEW_KEYWORD)
      return false

    val nextToken = builder.peekToken() ?: return false

    if (nextToken == LBRACE || nextToken == RBRACE)
      return true

    val nextTokenText = builder.peekTokenText()

    val baseTypeDeclarationKind = getBaseTypeDeclarationKind(nextToken, nextTokenText!!)

    if (baseTypeDeclarationKind != null)
      return false

    val peek0 = builder.peekModifier()
    val peek2 = builder.peekToken(2)

    if (peek0 == PARTIAL_KEYWORD) {
      if (isPredefinedType(peek2))
        return false

      if (isPossibleStartOfTypeDeclaration(peek2))
        return false
    } else if (peek0 != null)
      return false

    val isPossibleTypedIdentifierStart = builder.isPossibleTypedIdentifierStart(1, true)

    if (isPossibleTypedIdentifierStart != null)
      return !isPossibleTypedIdentifierStart

    return builder.checkAhead {
      eatToken()
      val isType = scanType()

      !isPossibleMemberName() || !isType
    }
  }

  private fun scanTupleType(builder: PsiBuilder): Boolean {
    builder.tryEatToken(LPARENTH)

    do {
      var isError = false

      builder.tryParse(TUPLE_FIELD_ROLE) {
        if (!tryParseType(builder)) {
          isError = true
          false
        } else
          builder.tryParseDeclarationIdRole()
      }

      if (isError)
        return false

    } while (builder.tryEatToken(COMMA))

    return builder.tryEatToken(RPARENTH) || builder.addBreakNodeIfEof()
  }

  private fun scanFunctionPointerType(builder: PsiBuilder): Boolean {
    if (!builder.tryEatToken(DELEGATE_KEYWORD))
      return false

    builder.tryEatToken(ASTERISK)

    if (builder.tokenType == IDENTIFIER || builder.tokenType == MANAGED_KEYWORD || builder.tokenType == UNMANAGED_KEYWORD) {
      val nextTokenType = builder.peekToken()

      if (!builder.tryEatRemapToken(MANAGED_KEYWORD) && !builder.tryEatRemapToken(UNMANAGED_KEYWORD)) {
        if (isPossibleFunctionPointerParameterListStart(nextTokenType) || nextTokenType == LBRACKET) {
          builder.eatToken()
        } else {
          return true
        }
      }

      if (builder.tokenType == LBRACKET) {
        builder.parse(FUNCTION_POINTER_ARG_LIST_ROLE) {
          eatToken()

          while (true) {
            tryScanFunctionPointerParameter()

            if (!eatUntilNextFunctionPointerParameter())
              break

            eatToken()
          }

          tryEatToken(RBRACKET) || addBreakNodeIfEof()
        }
      }
    }

    if (isPossibleFunctionPointerParameterListStart(builder.tokenType)) {
      if (!builder.tryParseParenthesizedParameterList(LINE_STATEMENT)) {
        builder.tryParseGenericArgumentsList()
      }
    }

    return true
  }

  private fun scanParameterModifiers(builder: PsiBuilder, isFunctionPointerParameter: Boolean) {
    while (builder.tokenType.isParameterModifierExcludingScoped())
      builder.eatToken()

    val isPossibleScopedKeyword = builder.isPossibleScopedKeyword(isFunctionPointerParameter)

    if (isPossibleScopedKeyword) {
      builder.tryEatRemapToken(SCOPED_KEYWORD)

      while (builder.tokenType.isParameterModifierExcludingScoped())
        builder.eatToken()
    }
  }

  private fun PsiBuilder.isPossibleScopedKeyword(isFunctionPointerParameter: Boolean): Boolean =
    if (!currentIsContextual(SCOPED_KEYWORD)) false else
      checkAhead {
        eatToken()

        if (tokenType == REF_KEYWORD || tokenType == OUT_KEYWORD || tokenType == IN_KEYWORD)
          return@checkAhead true

        scanType() &&
          if (isFunctionPointerParameter)
            tokenType == COMMA || tokenType == GT
          else
            tokenType == IDENTIFIER
      }

  private fun tryScanTypeWithModifier(builder: PsiBuilder, isFunctionPointerParameter: Boolean = false): Boolean {
    scanParameterModifiers(builder, isFunctionPointerParameter)
    return tryParseType(builder)
  }

  private fun tryParseTypeOrVoid(builder: PsiBuilder): Boolean {
    if (!isPossibleTypeStart(builder.tokenType))
      return false

    return builder.parse(TYPE_USAGE_ROLE) {
      if (tokenType === VOID_KEYWORD && peekToken() !== ASTERISK)
        eatToken()
      else
        scanType()
    }
  }

  private fun tryParseType(builder: PsiBuilder): Boolean {
    if (isPossibleTypeStart(builder.tokenType)) {
      depth++

      if (tooDeep) {
        val result = eatToEndOfStatement(builder)
        depth--
        return result
      }

      val result = builder.tryParse(TYPE_USAGE_ROLE) {
        builder.scanType()
      }

      depth--

      if (result)
        return true
    }

    return false
  }

  private fun PsiBuilder.scanType(): Boolean {
    var hasAsterisk = false

    if (tryEatToken(REF_KEYWORD))
      tryEatToken(READONLY_KEYWORD)

    if (eof())
      return false

    if (tokenType == IDENTIFIER || tokenType == DOUBLE_COLON) {
      if (tokenType == DOUBLE_COLON || parseDynamic() || scanNamedTypePart()) {
        while (tokenType.isDotOrColonColonOrDotDot()) {

          eatToken()

          if (!scanNamedTypePart())
            return false
        }
      } else
        return false

      hasAsterisk = true
    } else if (isPredefinedType(tokenType)) {
      eatToken()
      hasAsterisk = true
    } else if (tokenType == LPARENTH) {
      if (peekToken() == RPARENTH)
        return false

      hasAsterisk = scanTupleType(this)

      if (!hasAsterisk) {
        if (tokenType != LBRACE)
          return false
      }
    } else if (isFunctionPointerStart()) {
      hasAsterisk = scanFunctionPointerType(this)
    } else
      return false

    if (eof())
      return hasAsterisk

    // the last consumed token of the type, used to reject repeated suffixes
    var tokenType: Any? = null
    fun PsiBuilder.scanQuest(): Boolean {
      if (this.tokenType == QUEST && tokenType != QUEST && tokenType != ASTERISK) {
        tokenType = eatToken()
        hasAsterisk = true
        return true
      }

      return false
    }

    fun PsiBuilder.scanAsterisk(): Boolean {
      if (this.tokenType == ASTERISK && tokenType != RBRACKET) {
        hasAsterisk = true
        tokenType = eatToken()
        return true
      }

      return false
    }

    fun PsiBuilder.parseArraySpecifiers(): Boolean {
      if (this.tokenType == LBRACKET) {
        hasAsterisk = parseBracketListOfStatements()
        tokenType = RBRACKET
        return true
      }

      return false
    }

    tokenType = previousToken()
    forcePsiCachesWorkaround()
    var offset = currentOffset

    do {
      val progress =
        scanQuest()
          || scanAsterisk()
          || parseArraySpecifiers()

      if (!progress || offset == currentOffset)
        return hasAsterisk

      offset = currentOffset
    } while (true)
  }

  /** @return true if the result must be considered as parseSuccess */
  private fun PsiBuilder.parseDynamic(): Boolean {
    if (tokenType != IDENTIFIER)
      return false

    val nextTokenType = peekToken()

    if (nextTokenType == LT)
      return false

    if (nextTokenType.isDotOrColonColonOrDotDot())
      return false

    if (!currentIsContextual(DYNAMIC_KEYWORD))
      return false

    parse(CONTEXTUAL_KEYWORD_WRAPPER) { eatToken() }

    return true
  }

  /** @return true if the result must be considered as parseSuccess */
  private fun PsiBuilder.scanNamedTypePart(): Boolean {
    if (tokenType != IDENTIFIER)
      return false

    if ((peekToken()) != DOUBLE_COLON) {
      eatToken()
      tryParseGenericArgumentsList()
    } else {
      if (!tryParseGlobalAliasKeyword())
        parse(NAMESPACE_ALIAS_ROLE) { eatToken() }
    }

    return true
  }
}
