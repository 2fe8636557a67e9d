package fleet.com.jetbrains.csharp.parser

import fleet.com.intellij.lang.LightPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lang.PsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.AS_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.COLON
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.DELEGATE_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.DOT
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.EXTERN_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.IDENTIFIER
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LAMBDA_ARROW
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LPARENTH
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LT
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.NAMESPACE_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.OUT_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.RBRACE
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.REF_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.SEMICOLON
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.STATIC_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.USING_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.VAR_KEYWORD

// This file is an excerpt of the CSharpParser class. It covers namespace declarations,
// using and extern directives, lambda and method-call detection with rollback, and argument lists.
// Members used here but declared in other parts of the class:
//   protected fun PsiBuilder.scanNext(scope: DeclartationScope)
//   private fun PsiBuilder.tryParseStatement(stopAtComma: Boolean, scope: DeclartationScope): Boolean
//   private fun PsiBuilder.parseLambda(async: Boolean, hasReturnType: Boolean): Boolean
//   private fun PsiBuilder.tryParseExternAliasDirective(): Boolean
//   private fun PsiBuilder.tryParseAttributeDeclarations(): Boolean
//   private fun PsiBuilder.tryParseGenericArgumentsList(): Boolean
//   private fun PsiBuilder.parseQualifiedName(): Boolean
//   private fun PsiBuilder.tryParseParenthesesList(type: IElementType?, action: () -> Unit): Boolean
//   private fun PsiBuilder.tryParseParenthesesList(): Boolean
//   private val tooDeep: Boolean
//   by name only: tryParseType, tryParseTypeOrVoid, tryParseUsingDirective, tryParseBlockList
class CSharpParser : PsiParser, LightPsiParser {
  private var depth = 0

  private fun PsiBuilder.parseNamespaceDeclaration(): Boolean {
    val res = parse {
      tryEatToken(CSharpTokenType.NAMESPACE_KEYWORD)
      parseQualifiedName()

      eatUntilAny(CSharpTokenType.SEMICOLON, CSharpTokenType.LBRACE, CSharpTokenType.RBRACE)
      parse {
        if (tryEatToken(SEMICOLON)) CsNode.NAMESPACE_FILE_SCOPE_HEADER else null
      }

      val res2: IElementType = when {
        previousToken() == SEMICOLON -> {
          tryParseAttributeDeclarations()
          tryParseExternUsingList()
          while (tokenType != null && tokenType != RBRACE) scanNext(
            scope = DeclartationScope.File
          )
          CsNode.NAMESPACE_FILE_SCOPE_DECLARATION
        }
        else -> {
          tryParseBlockList {
            scanNamespaceBody(false)
          }
          CsNode.NAMESPACE_BLOCK_DECLARATION
        }
      }

      res2
    }
    return res
  }

  private fun PsiBuilder.scanNamespaceBody(isFileScope: Boolean) {
    while (true) {
      when {
        tokenType == null -> break
        tokenType == NAMESPACE_KEYWORD -> parseNamespaceDeclaration()
        tokenType == RBRACE && !isFileScope -> break
        tokenType == USING_KEYWORD && peekToken() == LPARENTH ->
          scanNext(DeclartationScope.Statement)
        tryParseExternUsingList() -> Unit
        isPossibleGlobalAttributeDeclaration() -> {
          tryParseAttributeDeclarations()
        }
        else -> scanNext(DeclartationScope.File)
      }
    }
  }

  private fun PsiBuilder.tryParseExternUsingList(): Boolean {
    return if (tokenType == EXTERN_KEYWORD || tokenType == USING_KEYWORD || tokenType == IDENTIFIER) {
      val nodeType = CsNode.USING_LIST_ROLE
      val res = parse(nodeType) {
        while (tryParseExternAliasDirective() || tryParseUsingDirective()) {
        }
      }
      res
    } else false
  }

  private fun PsiBuilder.scanOutVarIdExpressionOrRollback() {
    // out var id
    // ::=
    // out_keyword var_keyword id

    //scan out or ref keyword
    if (!tryEatAllTokens(OUT_KEYWORD, REF_KEYWORD)) return

    if (peekToken(1) != IDENTIFIER) return

    if (!tryEatRemapToken(VAR_KEYWORD)) return
    eatToken()
  }

  private fun PsiBuilder.scanOperatorAsUsage() {
    tryEatToken(AS_KEYWORD)
    tryParseType()
  }


  // Parses a lambda with optional `static` / `async` modifiers; an async lambda with a return type
  // is detected by looking ahead and rolling back.
  private fun PsiBuilder.tryParseLambdaOrRollback(): Boolean {
    //parse async keyword to the left, atm it is not mandatory
    var isStatic = false
    var isAsync = false
    if (tokenType == STATIC_KEYWORD) {
      //lambda
      isStatic = true
      isAsync = nextIsContextual(CSharpTokenType.ASYNC_KEYWORD)
    } else if (currentIsContextual(CSharpTokenType.ASYNC_KEYWORD)) {
      //lambda
      isAsync = true
      isStatic = nextIs(STATIC_KEYWORD)
    }
    val offset = (if (isStatic) 1 else 0) + (if (isAsync) 1 else 0)
    val tokenAfterModifiers = peekToken(offset)
    when {
      (tokenAfterModifiers == LPARENTH && getParenthesisKind(offset) == AfterRParenthResult.Lambda) -> parseLambda(isAsync)
      (tokenAfterModifiers == IDENTIFIER && peekToken(offset + 1) == LAMBDA_ARROW) -> parseLambda(isAsync)
      (tokenAfterModifiers == DELEGATE_KEYWORD && peekToken(offset + 1) == LPARENTH) -> parseLambda(isAsync)
      !isAsync -> return false
    }

    val isLambda2 = checkAhead {
      eatToken()
      tryEatToken(STATIC_KEYWORD)
      tryParseTypeOrVoid() // return type
      when {
        tryEatParenthesisList() -> tokenType == LAMBDA_ARROW
        tryEatToken(IDENTIFIER) -> tokenType == LAMBDA_ARROW
        else -> false
      }
    }
    if (!isLambda2) return false

    parseLambda(true, true)

    return true
  }

  // Parses `x => ...`, an async lambda, a method call, a typed lambda or a static type usage
  // starting at an identifier.
  private fun PsiBuilder.tryParseMethodLambdaOrTypeOrRollback(): Boolean {
    if (tokenType != IDENTIFIER) return false

    return when {
      nextIs(LAMBDA_ARROW) -> {
        // x => ...
        parseLambda(false)
        true
      }
      currentIsContextual(CSharpTokenType.ASYNC_KEYWORD) -> {
        tryParseLambdaOrRollback() ||
          tryParseOrRollbackMethodCallOrTypedLambdaOrStaticTypeUsage(true)
      }
      else -> {
        tryParseOrRollbackMethodCallOrTypedLambdaOrStaticTypeUsage(false)
      }
    }
  }

  private fun PsiBuilder.tryParseOrRollbackMethodCallOrTypedLambdaOrStaticTypeUsage(
    isAsync: Boolean,
  ): Boolean {
    if (tokenType != IDENTIFIER) return false

    return when (peekToken()) {
      LPARENTH -> {
        // `Name(args)` is a method call unless it is followed by `=>`, which makes it a typed lambda
        val isMethodCall = parseOrRollback(CsNode.METH_CALL_ROLE) {
          eatToken() // identifier
          tryParseArgumentsParenthList()
          tokenType != LAMBDA_ARROW
        }

        if (!isMethodCall)
          parseLambda(isAsync, true)
        true
      }
      LT -> {
        // `Name<T>(...)` is a method call, `Name<T>.` a static type usage
        val res = parseOrRollback {
          eatToken() // identifier
          tryParseGenericArgumentsList()
          when {
            tryParseParenthesesList() -> CsNode.METH_CALL_ROLE
            tokenType == DOT -> CsNode.TYPE_USAGE_ROLE
            else -> null
          }
        }

        res
      }
      else -> false
    }
  }


  // Returns true if there is a named id arg
  // used in argument list, it is here possible to write expression as well
  // x:...
  private fun PsiBuilder.tryScanNamedIdArg(): Boolean {
    if (tokenType != IDENTIFIER || !nextIs(COLON)) return false

    val nodeType = CsNode.NAMED_ARG_ID_ROLE
    parse(nodeType) {
      eatToken() // remove identifier
    }
    // the colon
    eatToken()
    return true
  }


  // Parses a parenthesized argument list
  private fun PsiBuilder.tryParseArgumentsParenthList(): Boolean {
    return tryParseParenthesesList {
      while (!tokenType.isParenthesisTerminator) {
        when {
          tryScanNamedIdArg() -> Unit
          tryParseStatement(true, DeclartationScope.Statement) -> Unit //expression is collected
          tryEatToken(CSharpTokenType.COMMA) -> Unit
          else -> eatToken() // eat unparsed token
        }
      }
    }
  }
}
