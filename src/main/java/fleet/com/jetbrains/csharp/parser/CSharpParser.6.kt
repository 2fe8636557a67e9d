package fleet.com.jetbrains.csharp.parser

import fleet.com.intellij.lang.LightPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lang.PsiParser
import fleet.com.intellij.psi.tree.IElementType

// Parsing routines for enum members, delegates, methods, variable and field declarations, constructors,
// destructors, fixed buffers, events, constants, indexers, properties and operators.
public open class CSharpParser() : PsiParser, LightPsiParser {

    /**
     * EnumMemberDeclaration:
     * AttributeDeclarations_opt IDENTIFIER
     * AttributeDeclarations_opt IDENTIFIER = Expression
     */
    private fun PsiBuilder.parseEnumMemberDeclaration() {
        tryParseAttributeDeclarations()
        val nodeType: IElementType = CsNode.ENUM_MEMBER_DECLARATION
        val marker: PsiBuilder.Marker = mark()
        val oldPosition = rawTokenIndex()

        tryParseDeclarationIdRole()
        if (tryEatToken(this, CSharpTokenType.EQ)) {
            scanStatement(scope = DeclartationScope.Statement)
        }
        while (!isEnumMemberTerminator(tokenType)) {
            eatToken(this)
        }
        if (oldPosition == rawTokenIndex()) {
            marker.drop()
        } else {
            marker.done(nodeType)
        }
    }

    private fun PsiBuilder.scanDelegateDeclaration(): CsDelegateDeclarationNode {
        tryEatToken(this, CSharpTokenType.DELEGATE_KEYWORD)
        tryParseTypeOrVoid()
        tryParseDeclarationIdRole()
        tryParseParenthesizedParameterList()
        scanStatement(scope = DeclartationScope.Body)
        return CsNode.DELEGATE_DECLARATION
    }

    //TODO: use lookahead instead of rollback? Puerly lexer approach?
    private fun PsiBuilder.continueScanMethodDeclaration(haveModifiers: Boolean): CsMethodDeclarationNode? {
        // Method can be: void M<T>(IM<T> p) where T : class;
        // interface IM<T> {T M();}
        val marker = mark()
        val position: Int = rawTokenIndex()
        val result = if (!tryParseParenthesizedParameterList()) {
            false
        } else if (haveModifiers
            || isCurrentTokenWhereOfConstraintClause(this)
            || tokenType == CSharpTokenType.LBRACE
            || tokenType == CSharpTokenType.LAMBDA_ARROW
            || tokenType == CSharpTokenType.SEMICOLON
            || tokenType == null
        ) {
            tryScanWhereConstrains()

            if (tokenType == CSharpTokenType.RBRACE
                || tokenType == CSharpTokenType.RPARENTH
                || tokenType == CSharpTokenType.RBRACKET
                || tokenType == CSharpTokenType.SEMICOLON
            ) {
                eatToken(this)
            } else {
                scanStatement(scope = DeclartationScope.Body)
            }
            true
        } else {
            false
        }
        if (!result) {
            marker.rollbackTo()
            return null
        }
        marker.drop()
        return if (position != rawTokenIndex()) CsNode.METHOD_DECLARATION else null
    }

    private fun PsiBuilder.tryScanVarDefinitionOrRollback(): Boolean {
        // `var` followed by the declared name
        fun PsiBuilder.tryScanAnonymousVarDefinitionOrRollback(): Boolean {
            val marker = mark()
            val position = rawTokenIndex()
            tryEatRemapToken(this, CSharpTokenType.VAR_KEYWORD)
            if (isFieldDeclaration(this, false)) {
                tryParseDeclarationIdRole()
                marker.drop()
                return position != rawTokenIndex()
            }
            marker.rollbackTo()
            return false
        }

        if (currentIsContextual(CSharpTokenType.VAR_KEYWORD)) {
            return tryScanAnonymousVarDefinitionOrRollback()
        } else {
            val marker = mark()
            val position = rawTokenIndex()
            if (tryParseType()
                && (isFieldDeclaration(this, false))
            ) {
                tryParseDeclarationIdRole()
                marker.drop()
                return position != rawTokenIndex()
            }

            marker.rollbackTo()
            return false
        }
    }

    private fun PsiBuilder.tryScanVarDefinitionStatementOrRollback(): Boolean =
        if (tryScanVarDefinitionOrRollback()) {
            scanStatement(false, scope = DeclartationScope.Statement)
            true
        } else {
            false
        }


    private fun PsiBuilder.tryScanVariableDesignation(): Boolean {
        if (currentIsContextual(CSharpTokenType.VAR_KEYWORD)) {
            // `var x`
            var lookedToken = peekToken()
            if (lookedToken == CSharpTokenType.IDENTIFIER) {
                tryEatRemapToken(this, CSharpTokenType.VAR_KEYWORD)
                parseDesignatorName()
                return true
            }

            // `var (x, y)`
            if (lookedToken == CSharpTokenType.LPARENTH) {
                tryEatRemapToken(this, CSharpTokenType.VAR_KEYWORD)
                tryParseDeconstruction(hasVar = true)
                return true
            }
        }

        val mark = mark()
        val position = rawTokenIndex()

        var result = tryScanTypeWithModifier()
        if (result) {
            parseDesignatorName()
        }
        if (!result) {
            mark.rollbackTo()
            return false
        }
        mark.drop()
        return position != rawTokenIndex()
    }

    private fun PsiBuilder.tryParseDeconstruction(hasVar: Boolean): Boolean =
        tryParseParenthesesList(CsNode.DECONSTRUCTION_DEFINITION_LIST) {
            while (!isParenthesisTerminator(tokenType)) {
                val lookedToken = peekToken()
                if (tokenType == CSharpTokenType.IDENTIFIER && (isParenthesisTerminator(lookedToken) || lookedToken == CSharpTokenType.COMMA || lookedToken == CSharpTokenType.EQ)) {
                    if (hasVar) parseDesignatorName() else scanDesignatorName()
                } else {
                    tryScanNamedIdArg()
                    tryParseDeconstruction(false) || tryScanVariableDesignation()
                }

                eatUntilAny(this, *arrayOf(CSharpTokenType.RPARENTH, CSharpTokenType.COMMA, CSharpTokenType.RBRACE))
                tryEatToken(this, CSharpTokenType.COMMA)
            }
        }


    private fun PsiBuilder.continueScanNormalFieldDeclaration(): CsDeclarationNode {
        var localVarCount = 0

        do {
            val oldPosition = currentOffset
            localVarCount++

            val marker = mark()
            val outerPosition = rawTokenIndex()
            tryParseDeclarationIdRole()

            scanStatement(scope = DeclartationScope.Statement)
            tryEatToken(this, CSharpTokenType.SEMICOLON)

            val innerPosition = rawTokenIndex()
            if (tokenType != CSharpTokenType.COMMA && localVarCount <= 1)
                marker.drop()
            else if (outerPosition == innerPosition)
                marker.drop()
            else
                marker.done(CsNode.FIELD_DECLARATION)

        } while (tryEatToken(this, CSharpTokenType.COMMA) && oldPosition != currentOffset)

        return if (localVarCount <= 1) CsNode.FIELD_DECLARATION
                         else CsNode.MULTIPLE_FIELDS_DECLARATION
    }

    private fun PsiBuilder.scanCtorDeclaration(): CsCtorDeclarationNode {
        tryParseDeclarationIdRole()
        tryParseParenthesizedParameterList()
        scanStatement(scope = DeclartationScope.Body)

        return CsNode.CTOR_DECLARATION
    }

    private fun PsiBuilder.scanDestructorDeclaration(): CsDestructorDeclarationNode {
        tryEatToken(this, CSharpTokenType.TILDE)
        tryParseDeclarationIdRole()
        tryParseParenthesizedParameterList()
        scanStatement(scope = DeclartationScope.Body)
        return CsNode.DESTRUCTOR_DECLARATION
    }

    private fun PsiBuilder.scanFixedSizeBufferDeclaration(): CsStatementNode {
        tryEatToken(this, CSharpTokenType.FIXED_KEYWORD)
        tryParseType()
        return continueScanNormalFieldDeclaration() as CsStatementNode
    }

    private fun PsiBuilder.scanEventDeclaration(): CsEventDeclarationNode {
        tryEatToken(this, CSharpTokenType.EVENT_KEYWORD)
        tryScanTypeWithModifier()
        tryParseDeclarationIdRole()

        if (!tryParsePropertiesBlock())
            scanStatement(scope = DeclartationScope.Body)

        return CsNode.EVENT_DECLARATION
    }

    private fun PsiBuilder.scanConstDeclaration(scope: DeclartationScope): CsStatementNode {
        tryEatToken(this, CSharpTokenType.CONST_KEYWORD)
        tryParseType()

        var localVarCount = 0

        do {
            val oldPosition = currentOffset
            localVarCount++
            val elementType = CsNode.CONST_DECLARATION
            val marker = mark()
            val outerPosition = rawTokenIndex()

            tryParseDeclarationIdRole()
            scanStatement(true, scope = DeclartationScope.Statement)

            val innerPosition = rawTokenIndex()
            if (tokenType != CSharpTokenType.COMMA && localVarCount <= 1) marker.drop()
            else if (outerPosition == innerPosition) marker.drop()
            else marker.done(elementType)

        } while (tryEatToken(this, CSharpTokenType.COMMA) && oldPosition != currentOffset)

        return if (localVarCount <= 1) {
            when (scope) {
                DeclartationScope.Body,
                DeclartationScope.Statement -> CsNode.CONST_DEFINITION_STATEMENT
                else -> CsNode.CONST_DECLARATION
            }
        } else CsNode.MULTIPLE_CONST_DECLARATION
    }

    private fun PsiBuilder.continueScanIndexerOrPropertyDeclaration(): CsMemberDeclarationNode? {
        val prevType = previousToken()
        return if (prevType == CSharpTokenType.THIS_KEYWORD) {
            when (tokenType) {
                CSharpTokenType.LBRACKET -> scanIndexerDeclaration()
                else -> null
            }
        } else if (prevType == CSharpTokenType.IDENTIFIER) {
            when (tokenType) {
                CSharpTokenType.LBRACE -> scanPropertyBody()
                CSharpTokenType.LAMBDA_ARROW -> scanPropertyBody()
                else -> null
            }
        } else null
    }

    private fun PsiBuilder.scanIndexerDeclaration(): CsIndexerDeclarationNode {
        scanMemberName()
        tryReadBracketParameterList()
        if (!tryScanLambdaBlock())
            tryParsePropertiesBlock()
        tryEatToken(this, CSharpTokenType.SEMICOLON)
        return CsNode.INDEXER_DECLARATION
    }

    private fun PsiBuilder.scanPropertyBody(): CsPropertyDeclarationNode {

        if (tryParsePropertiesBlock()) {
            if (tokenType == CSharpTokenType.EQ) {
                scanStatement(scope = DeclartationScope.Body)
            }
        } else {
            tryScanLambdaBlock()
        }

        return CsNode.PROPERTY_DECLARATION
    }

    private fun PsiBuilder.continueScanOperatorDeclaration(): CsOperatorDeclarationNode {
        tryEatAnyToken(
            this,
            CSharpTokenType.OPERATOR_KEYWORD,
            CSharpTokenType.IMPLICIT_KEYWORD,
            CSharpTokenType.EXPLICIT_KEYWORD
        )
        tryEatToken(this, CSharpTokenType.CHECKED_KEYWORD)
        tryEatToken(this, CSharpTokenType.UNCHECKED_KEYWORD)

        // |-----------------------|--------------------|-----------------------|
        // |    Overloardable operators                                         |
        // |----------------------------------------------------------------------
        // |        Unary          | Binary operators   | Comparison operators  |
        // |-----------------------|--------------------|-----------------------|
        // |     ++ --             |  + - * / %         |  == != > < >= <=      |
        // |     + -               |  & | ^             |                       |
        // |     ! ~               |  << >>             |                       |
        // |-----------------------------------------------------------------|

        val success = tryParseTypeOrVoid()
        if (!success) {
            when (val opToken = eatToken(this)) {
                CSharpTokenType.GT -> {
                    // >> and >>>
                    if (tryEatToken(this, CSharpTokenType.GT)) {
                        tryEatToken(this, CSharpTokenType.GT)
                    }
                }
                CSharpTokenType.QUEST -> tryEatToken(this, CSharpTokenType.EQ)
            }
        }

        tryParseParenthesizedParameterList()
        scanStatement(scope = DeclartationScope.Body)

        return CsNode.OPERATOR_DECLARATION
    }
}
