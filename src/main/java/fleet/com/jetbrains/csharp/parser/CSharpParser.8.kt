package fleet.com.jetbrains.csharp.parser

import fleet.com.intellij.lang.LightPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lang.PsiParser
import fleet.com.intellij.psi.tree.IElementType

open class CSharpParser : PsiParser, LightPsiParser {

  private fun PsiBuilder.tryParseMemberName(): Boolean =
    parse(CsNode.DECLARATION_ID_ROLE) { scanMemberName() }

  private fun PsiBuilder.scanMemberName() {
    if (!isPossibleMemberName()) return

    var hasExplicitInterfaceName = false // 'hasExplicitInterfaceName' tracks if GenericType.IterfaceName.MemberName case was sucked.
    while (true) {
      if (tryEatToken(CSharpTokenType.THIS_KEYWORD)) {
        tryParseGenericArgumentsList()
      }
      val isMemberName = checkAhead {
        scanNamedTypePart()
        !isDotOrColonColonOrDotDot(tokenType)
      }
      if (isMemberName) {
        tryScanSimpleName()
        return
      }
      hasExplicitInterfaceName = scanExplicitInterfaceName(hasExplicitInterfaceName)
    }
  }

  /**
   * If [alreadyHasName] == false then tries to parse explicit interface name,
   * such as 'GenericType', 'GenericType.', 'GenericType..', 'GenereicType::' kind.
   * Returns whether explicit interface name has been parsed.
   *
   * If [alreadyHasName] == true, tries to parse interface-part in explicit interface name like 'DotName', 'DotName.',
   * 'DotName..', 'DotName::' kind.
   * Returns whether 'DotName' has been parsed.
   *
   * Doesn't parse member name.
   *
   * [IElementType] representation of grammar:
   * scanExplicitInterfaceName(alreadyHasName) := if alreadyHasName byRole(TYPE_USAGE_ROLE){scanSimpleName} ('.' | '::' | '..')*
   *                                              else byRole(DECLARATION_ID_ROLE) '..'? ('::' | '.')?
   */
  private fun PsiBuilder.scanExplicitInterfaceName(alreadyHasName: Boolean): Boolean {
    return if (!alreadyHasName) {
      tryParseDeclarationIdRole().also {
        tryEatToken(CSharpTokenType.DOTDOT)
        if (!tryEatToken(CSharpTokenType.DOUBLE_COLON)) tryEatToken(CSharpTokenType.DOT)
      }
    }
    else {
      val result: Boolean = parse(CsNode.TYPE_USAGE_ROLE) { tryScanSimpleName() }
      while (isDotOrColonColonOrDotDot(tokenType)) {
        eatToken()
      }
      result
    }
  }

  /**
   * [IElementType] representation of grammar:
   * scanModifiers ::= modifier*
   */
  private fun PsiBuilder.scanModifiers(forAccessors: Boolean = false): ModifiersKind {
    var mayBeModifiersCount = 0
    var obviousModifiersCount = 0

    try_again@while (true) {
      val modifier = getModifier() ?: break
      if (modifier in obviousDeclarationModifiers) {
        obviousModifiersCount++
        eatToken()
        continue
      }
      when (modifier) {
        CSharpTokenType.PARTIAL_KEYWORD -> {
          val nextToken = peekToken()
          when {
            isPartialType() ||
            isPartialMember() -> {
              mayBeModifiersCount++
              tryEatRemapToken(CSharpTokenType.PARTIAL_KEYWORD)
              continue@try_again
            }
            nextToken == CSharpTokenType.NAMESPACE_KEYWORD -> {
              mayBeModifiersCount++
              tryEatRemapToken(CSharpTokenType.PARTIAL_KEYWORD)
              continue@try_again
            }
            nextToken in CSharpTokenType.TYPE_DECLARATIONS ||
            nextToken.isPossibleStartOfTypeDeclaration() && getModifier(nextToken, peekTokenText()) != null -> {
              mayBeModifiersCount++
              tryEatRemapToken(CSharpTokenType.PARTIAL_KEYWORD)
              continue@try_again
            }
          }
        }
        CSharpTokenType.REF_KEYWORD -> {
          val nextToken1 = peekToken()
          val nextTokenText = peekTokenText()
          if (nextToken1 != null && nextTokenText != null) {
            when {
              nextToken1.isStructOrRecordKeyword(nextTokenText) -> {
                mayBeModifiersCount++
                eatToken()
                continue@try_again
              }
              nextTokenText == CSharpTokenType.PARTIAL_KEYWORD.text &&
              peekToken(2).isStructOrRecordKeyword(peekTokenText(2)) -> {
                mayBeModifiersCount++
                eatToken()
                continue@try_again
              }
              forAccessors && isPossibleAccessorModifier() -> {
                mayBeModifiersCount++
                eatToken()
                continue@try_again
              }
            }
          }
        }
        CSharpTokenType.FILE_KEYWORD,
        CSharpTokenType.ASYNC_KEYWORD,
        CSharpTokenType.REQUIRED_KEYWORD,
        CSharpTokenType.SCOPED_KEYWORD -> {
          if (shouldContextualKeywordBeTreatedAsModifier(false)) {
            tryEatRemapToken(modifier as CSharpKeywordTokenNodeType)
            mayBeModifiersCount++
            continue@try_again
          }
        }
        else -> {
          mayBeModifiersCount++
          eatToken()
          continue@try_again
        }
      }
      break@try_again
    }
    return when {
      obviousModifiersCount > 0 -> ModifiersKind.ObviousModifiers
      mayBeModifiersCount > 0 -> ModifiersKind.MayBeModifiers
      else -> ModifiersKind.NoModifiers
    }
  }

  /**
   * Looks ahead past the current contextual keyword (and a following 'partial' when parsing a declaration)
   * to decide whether the keyword acts as a modifier.
   * Should rollback locally.
   */
  private fun PsiBuilder.shouldContextualKeywordBeTreatedAsModifier(
    parsingStatementNotDeclaration: Boolean
  ): Boolean {
    if (peekToken().isNonContextualModifier()) return true

    return checkAhead {
      eatToken()
      if (!parsingStatementNotDeclaration &&
          tokenText == CSharpTokenType.PARTIAL_KEYWORD.text
      ) eatToken()
      if (!parsingStatementNotDeclaration) {
        val ctk = tokenType ?: return@checkAhead false
        if (ctk.isPossibleStartOfTypeDeclaration() ||
            ctk == CSharpTokenType.EVENT_KEYWORD ||
            (ctk == CSharpTokenType.EXPLICIT_KEYWORD ||
             ctk == CSharpTokenType.IMPLICIT_KEYWORD) &&
            peekToken() == CSharpTokenType.OPERATOR_KEYWORD
        ) return@checkAhead true
      }
      scanType() && (
        // isPossibleMemberName() should be checked only after scanning exactly *scanType()*
        isPossibleMemberName()

        || when (val currentTokenKind = tokenType) {
          null -> true
          CSharpTokenType.RBRACE -> true
          else -> {
            when {
              currentTokenKind.isPredefinedType() -> true
              currentTokenKind.isNonContextualModifier() -> true
              isTypeDeclarationStart() -> true
              currentTokenKind == CSharpTokenType.NAMESPACE_KEYWORD -> true
              !parsingStatementNotDeclaration &&
              currentTokenKind == CSharpTokenType.OPERATOR_KEYWORD -> true
              else -> false
            }
          }
        }
      )
    }
  }

  /**
   * Scans the rest of a conversion operator declaration when the current token is 'implicit' / 'explicit'
   * or a lookahead finds an 'operator' keyword not followed by an overloadable operator.
   */
  private fun PsiBuilder.tryScanEndOfConversionOperatorDeclaration(): Boolean {
    if (tokenType != CSharpTokenType.IMPLICIT_KEYWORD && tokenType != CSharpTokenType.EXPLICIT_KEYWORD) {
      val possibleConvertionFound = checkAhead {
        var haveExplicitInterfaceName = false
        var separatorKind: IElementType? = null
        if (tokenType == CSharpTokenType.IDENTIFIER) {
          while (true) {
            if (tokenType == CSharpTokenType.OPERATOR_KEYWORD) break
            val doesExplicitInterfaceNameExist = scanOrRollback {
              val wasAdvanced = isProgressMade { scanNamedTypePart() }
              val result = isDotOrColonColonOrDotDot(tokenType) || wasAdvanced && tokenType != CSharpTokenType.LPARENTH

              if (!result) return@scanOrRollback false
              haveExplicitInterfaceName = true
              when {
                isDotOrColonColonOrDotDot(tokenType) -> {
                  separatorKind = tokenType
                  eatToken()
                }
                else -> {
                  separatorKind = null
                }
              }
              true
            }
            if (!doesExplicitInterfaceNameExist) break
          }
        }
        tokenType == CSharpTokenType.OPERATOR_KEYWORD &&
        (!haveExplicitInterfaceName ||
         separatorKind == CSharpTokenType.DOT ||
         separatorKind == CSharpTokenType.DOTDOT) &&
        when (peekToken()) {
          CSharpTokenType.CHECKED_KEYWORD,
          CSharpTokenType.UNCHECKED_KEYWORD -> !peekToken(2).isAnyOverloadableOperator()
          else -> !peekToken().isAnyOverloadableOperator()
        }
      }
      if (!possibleConvertionFound) return false
    }
    tryEatToken(CSharpTokenType.IMPLICIT_KEYWORD)
    tryEatToken(CSharpTokenType.EXPLICIT_KEYWORD)
    scanExplicitInterfaceSpecifier()
    tryEatToken(CSharpTokenType.OPERATOR_KEYWORD)
    tryEatToken(CSharpTokenType.CHECKED_KEYWORD)
    tryEatToken(CSharpTokenType.UNCHECKED_KEYWORD)
    tryScanTypeWithModifier()
    tryParseParenthesizedParameterList()
    scanStatement(scope = DeclartationScope.Body)
    return true
  }

  /**
   * Scans the interface-name parts of an explicit interface specifier.
   * @return True if an interface name was scanned.
   */
  private fun PsiBuilder.scanExplicitInterfaceSpecifier(): Boolean {
    if (tokenType != CSharpTokenType.IDENTIFIER) return false
    var alreadyHasName = false
    while (isPartOfInterfaceName()) {
      alreadyHasName = scanExplicitInterfaceName(alreadyHasName)
    }
    return alreadyHasName
  }

}
