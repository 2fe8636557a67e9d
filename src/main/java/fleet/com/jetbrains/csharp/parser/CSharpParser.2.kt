package fleet.com.jetbrains.csharp.parser

import fleet.com.intellij.lang.LightPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lang.PsiParser
import fleet.com.intellij.psi.tree.IElementType

open class CSharpParser : PsiParser, LightPsiParser {
    private var depth = 0
    
    private fun parseBracketPatternExpression(builder: PsiBuilder): Boolean
    {
        depth++
        return if (tooDeep) {
            // Nesting is too deep: skip to the closing bracket without building nodes
            eatToRBracket(builder)
        } else {
            val position = builder.rawTokenIndex()
            val mark = builder.mark()

            builder.tryEatToken(CSharpTokenType.LBRACKET)

            while (builder.tokenType != CSharpTokenType.RBRACKET &&
                builder.tokenType != CSharpTokenType.RBRACE &&
                builder.tokenType != null) {
                scanPatternExpressionPart(builder)
            }

            if (!builder.tryEatToken(CSharpTokenType.RBRACKET))
                addBreakNodeIfEof(builder)

            if (position == builder.rawTokenIndex()) {
                mark.drop()

                false
            }
            else {
                mark.done(CsNode.BRACKET_LIST)

                true
            }
        }.also { depth-- }
    }

  

    private fun parsePropertyPatternClause(builder: PsiBuilder) {
        if (builder.tokenType == CSharpTokenType.LBRACE) {
            depth++
            if (tooDeep) tryEatBracesList(builder)
            else {
                val position = builder.rawTokenIndex()
                val mark = builder.mark()

                builder.tryEatToken(CSharpTokenType.LBRACE)

                while (builder.tokenType != CSharpTokenType.RBRACE && builder.tokenType != null) {
                    tryParsePropertyPattern(builder)
                    if (!builder.tryEatAnyToken(CSharpTokenType.COMMA, CSharpTokenType.SEMICOLON) && builder.tokenType != CSharpTokenType.RBRACE)
                        scanPatternExpressionPart(builder)
                }

                if (!builder.tryEatToken(CSharpTokenType.RBRACE)) addBreakNodeIfEof(builder)

                if (position == builder.rawTokenIndex()) {
                    mark.drop()
                }
                else {
                    mark.done(CsNode.BLOCK_LIST)
                }
            }

            depth--
        }
    }

    private fun tryParseDeclaration(builder: PsiBuilder, scope: DeclartationScope): Boolean {
        val hasAttributes = tryParseAttributeDeclarations(builder)
        val mark = builder.mark()
        val positionBefore = builder.rawTokenIndex()
        val modifiers = scanModifiers(builder, false)

        val inType = scope == DeclartationScope.Type
        val local = scope == DeclartationScope.Body || scope == DeclartationScope.Statement
        val haveModifiers = modifiers != ModifiersKind.NoModifiers

        val resultMark = if (isConstructorDeclarationStart(builder, scope, modifiers, hasAttributes))
            scanCtorDeclaration(builder)
        else when {
            inType &&
                    builder.tokenType == CSharpTokenType.TILDE ->
                scanDestructorDeclaration(builder)

            builder.tokenType == CSharpTokenType.CONST_KEYWORD ->
                scanConstDeclaration(builder, scope)

            builder.tokenType == CSharpTokenType.EVENT_KEYWORD ->
                scanEventDeclaration(builder)

            builder.tokenType == CSharpTokenType.FIXED_KEYWORD && !isFixedKopsStart(builder) ->
                scanFixedSizeBufferDeclaration(builder)

            isTypeDeclarationStart(builder) ->
                scanTypeDeclaration(builder)

            (inType || haveModifiers) && tryScanEndOfConversionOperatorDeclaration(builder) ->
                CsNode.OPERATOR_DECLARATION

            !inType && !haveModifiers && isAwaitContextualKeyword(builder) ->
                null

            !inType && !haveModifiers && isStartOfQueryExpression(builder, true) ->
                null

            isPossibleVarDefinition(scope, modifiers) &&
                    tryScanVarDefinitionStatementOrRollback(builder) ->
                CsNode.VARIABLE_DEFINITION_STATEMENT

            scope == DeclartationScope.Statement ->
                null

            tryParseTypeOrVoid(builder) -> {
                if (scanOperatorKeyword(builder, !inType && !haveModifiers))
                    continueScanOperatorDeclaration(builder)
                else if ((inType || haveModifiers) && isFieldDeclaration(builder, false))
                    continueScanNormalFieldDeclaration(builder)
                else if (tryParseMemberName(builder)) {
                    (if (!haveModifiers && local) null else continueScanIndexerOrPropertyDeclaration(builder))
                        ?: continueScanMethodDeclaration(builder, haveModifiers)
                }
                else null
            }

            else -> null
        }

        return when {
            resultMark == null -> {
                mark.rollbackTo()

                false
            }

            positionBefore == builder.rawTokenIndex() -> {
                mark.drop()

                false
            }

            else -> {
                mark.done(resultMark)

                true
            }
        } || hasAttributes
    }

    private fun tryScanUnambiguousExpressionPart(builder: PsiBuilder): Boolean {
        when (builder.tokenType) {
            CSharpTokenType.SIZEOF_KEYWORD,
            CSharpTokenType.TYPEOF_KEYWORD,
            CSharpTokenType.DEFAULT_KEYWORD ->
                scanTypeOfOrDefaultOfOrSizeOf(builder)

            CSharpTokenType.STATIC_KEYWORD ->
               return tryParseLambdaOrRollback(builder)

            CSharpTokenType.LPARENTH -> {
                return tryParseParenthesisExpression(builder)
            }

            
            CSharpTokenType.IS_KEYWORD ->
                scanOperatorIsUsage(builder)

            CSharpTokenType.AS_KEYWORD ->
                scanOperatorAsUsage(builder)

            CSharpTokenType.OUT_KEYWORD ->
                scanOutVarIdExpressionOrRollback(builder)

            CSharpTokenType.STACKALLOC_KEYWORD ->
                parseNewOrStackallocExpression(builder)
            
            
            CSharpTokenType.SWITCH_KEYWORD ->
                parseSwitchExpression(builder)

            CSharpTokenType.LBRACKET -> {
                if (!tryParseReturnAttributeOrRollback(builder)) parseBracketListOfStatements(builder)
                
            }

            CSharpTokenType.IDENTIFIER -> {
                // A contextual "await" keyword: either "await using" or an awaited expression
                if (builder.tryEatRemapToken(CSharpTokenType.AWAIT_KEYWORD)) {
                    if (builder.peekToken() == CSharpTokenType.USING_KEYWORD) scanUsingStatement(builder)
                    else if (!tryParseMethodLambdaOrTypeOrRollback(builder)) builder.tryEatToken(CSharpTokenType.IDENTIFIER)
                }
                else if (isNameofOperator(builder)) {
                    builder.tryEatRemapToken(CSharpTokenType.NAMEOF_KEYWORD)

                    parseParenthesesList(builder)
                }
                else if (builder.peekToken() == CSharpTokenType.DOUBLE_COLON) tryParseType(builder)
                else if (isStartOfQueryExpression(builder, false))
                    scanQueryExpression(builder)
                else
                    return tryParseMethodLambdaOrTypeOrRollback(builder)
            }

            else -> {
                if (isPossibleNewExpression(builder))
                    parseNewOrStackallocExpression(builder)
                else if (builder.tokenType == CSharpTokenType.DOT && builder.nextIs(CSharpTokenType.IDENTIFIER))
                    scanCallChain(builder)
                else if (CSharpTokenType.STRINGS.contains(builder.tokenType)) parseStringExpression(builder)
                else if (builder.tokenType == CSharpTokenType.LT && builder.nextIs(CSharpTokenType.GT))
                    parseParameterlessGenericArgumentList(builder)
                else if (isFunctionPointerStart(builder)) {
                    val nodeType = CsNode.TYPE_USAGE_ROLE

                    val position = builder.rawTokenIndex()
                    val mark = builder.mark()

                    scanFunctionPointerType(builder)

                    if (position == builder.rawTokenIndex()) {
                        mark.drop()
                    }
                    else {
                        mark.done(nodeType)
                    }
                }
                else return false
            }
        }

        return true
    }

    private fun tryParseStatement(builder: PsiBuilder, stopAtComma: Boolean, scope: DeclartationScope): Boolean {
        val mark = builder.mark()
        val positionBefore = builder.rawTokenIndex()
        val elementType = scanStatement(builder, stopAtComma, scope = scope)

        return if (elementType == null) {
            mark.drop()

            positionBefore != builder.rawTokenIndex()
        }
        else if (positionBefore == builder.rawTokenIndex()) {
            mark.drop()

            false
        }
        else {
            mark.done(elementType)

            true
        }
    }

    private fun scanStatement(builder: PsiBuilder, stopAtComma: Boolean = true,
                              eatSemicolon: Boolean = true, scope: DeclartationScope = DeclartationScope.Body): CsStatementNode? {
        depth++
       return if (tooDeep) {
            eatToEndOfStatement(builder)

            null
        } else {
            scanStatementScan(builder, scope, eatSemicolon, stopAtComma)
        }.also { depth-- }
    }

}
