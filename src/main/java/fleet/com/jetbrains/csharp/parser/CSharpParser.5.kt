package fleet.com.jetbrains.csharp.parser

import fleet.com.intellij.lang.LightPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lang.PsiParser
import fleet.com.intellij.psi.tree.IElementType

open class CSharpParser : PsiParser, LightPsiParser {

  private var depth = 0

  private fun PsiBuilder.parseLambda(async: Boolean, hasReturnType: Boolean = false): Boolean =
    parse(CsNode.LAMBDA_EXPRESSION) {
      tryEatToken(CSharpTokenType.STATIC_KEYWORD)
      if (async && tryEatRemapToken(CSharpTokenType.ASYNC_KEYWORD)) {
        tryEatToken(CSharpTokenType.STATIC_KEYWORD)
      }
      if (hasReturnType) {
        tryParseTypeOrVoid()
      }
      when {
        tokenType == CSharpTokenType.LPARENTH -> parseLambdaParameterList()
        tryEatToken(CSharpTokenType.DELEGATE_KEYWORD) -> parseLambdaParameterList()
        else -> parse(CsNode.LAMBDA_PARAMETER_ROLE) { parseDesignatorName() }
      }
      tryEatToken(CSharpTokenType.LAMBDA_ARROW)
      scanStatement(isEmbedded = false, scope = DeclartationScope.Body)
    }

  private fun PsiBuilder.parseLambdaParameterList(): Boolean =
    tryParseParenthesesList {
      while(!tokenType.isParenthesisTerminator) {
        tryParseAttributeDeclarations()
        parse(CsNode.LAMBDA_PARAMETER_ROLE) {
          scanParameterModifiers(false)
          // is it 'Type Name' or just 'Name'
          if (tokenType == CSharpTokenType.IDENTIFIER && peekToken().let { next -> next.isParenthesisTerminator
                                                                                  || next == CSharpTokenType.COMMA
                                                                                  || next == CSharpTokenType.EQ
                                                                                  }
          ) {
            parseDesignatorName()
          } else {
            tryParseType()
            parseDesignatorName()
          }
          eatUntilAny(CSharpTokenType.RPARENTH, CSharpTokenType.COMMA)
        }
        tryEatToken(CSharpTokenType.COMMA)
      }
    }

  private fun PsiBuilder.tryParseExternAliasDirective(): Boolean {
    // 'extern' 'alias' IdentifierToken ';'
    if(tokenType != CSharpTokenType.EXTERN_KEYWORD) return false
    return parseOrRollback {
      eatToken()
      if(currentIsContextual(CSharpTokenType.ALIAS_KEYWORD)
         && peekToken(1) == CSharpTokenType.IDENTIFIER
         && peekToken(2) == CSharpTokenType.SEMICOLON) {
        tryEatRemapToken(CSharpTokenType.ALIAS_KEYWORD)
        tryParseDeclarationIdRole()
        eatToken()
        CsNode.EXTERN_ALIAS_DIRECTIVE
      } else null
    }
  }

  private fun PsiBuilder.tryParseUsingDirective(): Boolean {
    // 'using' [LocalCsIdAssociationRole 'static'] NamespaceOrTypeName
    // 'using' LocalCsIdAssociationRole '=' NonArrayType
    if(tokenType != CSharpTokenType.USING_KEYWORD
       && (peekToken() != CSharpTokenType.USING_KEYWORD
           || !currentIsContextual(CSharpTokenType.GLOBAL_KEYWORD))) return false
    return parseOrRollback {
      tryEatRemapToken(CSharpTokenType.GLOBAL_KEYWORD)
      tryEatToken(CSharpTokenType.USING_KEYWORD)
      tryEatToken(CSharpTokenType.STATIC_KEYWORD)
      // 'using' NamespaceOrTypeName
      if (tokenType != CSharpTokenType.IDENTIFIER) null
      else {
        parseQualifiedName()
        if(tryEatToken(CSharpTokenType.EQ)) {
          // It was a using alias directive
          tryParseType()
        }
        if (!tryEatToken(CSharpTokenType.SEMICOLON)) {
          null
        } else {
          CsNode.USING_DIRECTIVE
        }
      }
    }
  }

  private fun PsiBuilder.scanTypeDeclaration(): CsTypeDeclarationNode? {
    // TypeDeclaration:
    // ClassDeclaration - trivial
    // StructDeclaration - trivial
    // InterfaceDeclaration - trivial
    // EnumDeclaration
    // DelegateDeclaration
    return when {
      tokenType == CSharpTokenType.CLASS_KEYWORD || tokenType == CSharpTokenType.STRUCT_KEYWORD || tokenType == CSharpTokenType.INTERFACE_KEYWORD -> scanClassOrStructOrInterfaceDeclaration()
      tokenType == CSharpTokenType.ENUM_KEYWORD -> scanEnumDeclaration()
      tokenType == CSharpTokenType.DELEGATE_KEYWORD -> scanDelegateDeclaration()
      currentIsContextual(CSharpTokenType.RECORD_KEYWORD) -> scanClassOrStructOrInterfaceDeclaration()
      else -> null
    }
  }

  private fun PsiBuilder.scanClassOrStructOrInterfaceDeclaration(): CsTypeDeclarationNode? {
    val decl = tryScanClassInterfaceStructOrRecordDeclarationKeywords() ?: return null
    parseOrRollback(CsNode.DECLARATION_ID_ROLE) {
      if (!tryEatToken(CSharpTokenType.IDENTIFIER)) {
        false
      } else {
        tryParseGenericArgumentsList()
        true
      }
    }
    tryParseParenthesizedParameterList(if (decl == CsNode.CLASSRECORD_DECLARATION || decl == CsNode.STRUCTRECORD_DECLARATION) CsNode.INPLACE_RECORD_FIELD_DECLARATION else CsNode.PARAMETER_DECLARATION)
    scanBaseList()
    tryScanWhereConstrains()
    tryParseBlockList(DeclartationScope.Type)
    tryEatToken(CSharpTokenType.SEMICOLON)
    return decl
  }

  private fun PsiBuilder.scanEnumDeclaration(): CsEnumDeclarationNode {
    // 'enum' LocalCsIdAssociationRole
    // ?HybridTypeParameterList
    // ?':' HybridEnumTypeReference
    // ?EnumBody
    // ?';'
    // EnumBody
    // : '{' EnumMemberDeclaration* '}'
    tryEatToken(CSharpTokenType.ENUM_KEYWORD)
    tryParseDeclarationIdRole()
    tryParseGenericArgumentsList()
    if(tryEatToken(CSharpTokenType.COLON)) {
      tryParseType()
    }
    tryParseBlockList {
      parseEnumMemberDeclarations()
    }
    tryEatToken(CSharpTokenType.SEMICOLON)
    return CsNode.ENUM_DECLARATION
  }

  private fun PsiBuilder.parseEnumMemberDeclarations() {
    // EnumBody: '{' EnumMemberDeclaration* '}'
    // if we are at '}', then the member list is empty
    if (tokenType == CSharpTokenType.RBRACE) return
    while (true) {
      if(isPossibleEnumMemberDeclaration || tokenType == CSharpTokenType.COMMA || tokenType == CSharpTokenType.SEMICOLON) {
        // things can be already bad for comma: the case with 'x,, y' is possible
        parseEnumMemberDeclaration()
      }
      else {
        when (skipBadEnumMemberListTokens(CSharpTokenType.IDENTIFIER)) {
          PostSkipAction.Abort -> return
          PostSkipAction.Continue -> continue
        }
      }
      // the closing '}' is eaten by the caller
      while (tokenType != CSharpTokenType.RBRACE) {
        if (tokenType == CSharpTokenType.COMMA
            || tokenType == CSharpTokenType.SEMICOLON
            || isPossibleEnumMemberDeclaration) {
          tryEatToken(CSharpTokenType.SEMICOLON)
          tryEatToken(CSharpTokenType.COMMA)
          if (tokenType == CSharpTokenType.RBRACE) {
            // done
            return
          }
          if (isPossibleEnumMemberDeclaration) {
            parseEnumMemberDeclaration()
          }
        }
        else when (skipBadEnumMemberListTokens(CSharpTokenType.COMMA)) {
          PostSkipAction.Abort -> return
          PostSkipAction.Continue -> continue
        }
      }
      // done
      return
    }
  }

  private fun PsiBuilder.skipBadEnumMemberListTokens(expected: IElementType): PostSkipAction {
    if (tokenType == expected) return PostSkipAction.Continue
    while (true) {
      val token = tokenType
      if (token == CSharpTokenType.RBRACE || token == null) return PostSkipAction.Abort
      if (token == CSharpTokenType.COMMA || token == CSharpTokenType.SEMICOLON) break
      if (isPossibleEnumMemberDeclaration) return PostSkipAction.Continue
      eatToken()
    }
    return PostSkipAction.Continue
  }
}
