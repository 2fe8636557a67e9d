package fleet.com.jetbrains.csharp.parser

import fleet.com.intellij.lang.LightPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lang.PsiParser
import fleet.com.intellij.psi.tree.IElementType

internal open class CSharpParser : PsiParser, LightPsiParser {
    private var depth = 0
    var genericDepth = 0

    protected fun scanNext(builder: PsiBuilder, declarationScope: DeclartationScope) {
        val tokenType = builder.tokenType

        when (tokenType) {
            CSharpTokenType.LBRACE -> {
                tryScanBlockList(builder, DeclartationScope.Body)
            }
            CSharpTokenType.LPARENTH -> {
                tryParseParenthesizedParameterList(builder, CsNode.LINE_STATEMENT)
            }
            CSharpTokenType.LBRACKET -> {
                tryScanAttributeDeclarationsList(builder)
            }
            CSharpTokenType.LT,
            in CSharpTokenSets.GT_ANALOGS -> {
                val position = builder.rawTokenIndex()
                val marker = builder.mark()
                tryParseGenericArgumentsList(builder)
                if (position == builder.rawTokenIndex()) marker.drop() else {
                    val tkType: IElementType = when (tokenType) {
                        CSharpTokenType.LT -> CSharpTokenType.PREPROCESSOR_SYMBOL
                        CSharpTokenType.GT -> CSharpTokenType.GT
                        in CSharpTokenSets.GT_ANALOGS -> tokenType as IElementType
                        else -> error("Unknown token type ${tokenType}")
                    }
                    marker.collapse(tkType)
                }
            }
            else -> {
                if (isAttributeDeclarationsStart(builder, false)) {
                    tryScanAttributeDeclarationsList(builder)
                } else if (!tryEatToken(builder, CSharpTokenType.COMMA)) {
                    val ifOk1 = tryEatRemapToken(builder, CSharpTokenType.NULLABLE_TYPE_QUEST)
                    if (!ifOk1) {
                        if (isOperatorKeyword(tokenType)) {
                            eatCurrenLexemToToken(builder, CSharpTokenType.OPERATOR_KEYWORD)
                        } else if (!tryEatKeyword(builder)) {
                            if (!tryScanLinqExpression(builder, declarationScope)) {
                                builder.advanceLexer()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun scanOperatorKeyword(builder: PsiBuilder, noModifiersAndNotInType: Boolean): Boolean {
        if (isOperatorKeyword(builder.tokenType)) return true
        if (builder.tokenType != CSharpTokenType.IDENTIFIER) return false
        if (noModifiersAndNotInType) return false

        val mark = builder.mark()
        val rawTokenIndex = builder.rawTokenIndex()
        var identifiersCount = false

        while (true) {
            val marker = builder.mark()

            val flag = if (isOperatorKeyword(builder.tokenType)) {
                false
            } else {
                scanNamedTypePart(builder)
                isDotOrColonColonOrDotDot(builder.tokenType)
                        || isOperatorKeyword(builder.tokenType)
            }

            marker.rollbackTo()
            if (!flag) break
            identifiersCount = scanExplicitInterfaceName(builder, identifiersCount)
        }

        if (!isOperatorKeyword(builder.tokenType) || !identifiersCount) {
            mark.rollbackTo()
            return false
        }

        mark.drop()
        return rawTokenIndex != builder.rawTokenIndex()
    }

    private fun tryReadBracketParameterList(builder: PsiBuilder): Boolean =
        tryParseParameterList(
            builder,
            CSharpTokenType.LBRACKET, CSharpTokenType.RBRACKET,
            CsNode.BRACKET_LIST, CsNode.PARAMETER_DECLARATION
        )

    private fun tryParseParenthesizedParameterList(
        builder: PsiBuilder,
        parameterType: IElementType? = CsNode.PARAMETER_DECLARATION
    ): Boolean =
        tryParseParameterList(
            builder, CSharpTokenType.LPARENTH, CSharpTokenType.RPARENTH,
            CsNode.PARENT_LIST, parameterType
        )

    private fun tryParseParameterList(
        builder: PsiBuilder,
        open: CSharpTokenNodeType,
        close: CSharpTokenNodeType,
        type: IElementType,
        parameterType: IElementType?
    ): Boolean {
        if (builder.tokenType != open) return false
        val marker = builder.mark()
        val rawTokenIndexToRollback = builder.rawTokenIndex()
        eatToken(builder)

        var lastCurrentOffset = builder.currentOffset
        while (true) {
            if (tryEatToken(builder, close) || builder.tokenType == null) break
            tryParseAttributeDeclarations(builder)
            val parameterType2 = parameterType ?: CsNode.LINE_STATEMENT
            val position = builder.rawTokenIndex()
            val warningMarker = builder.mark()

            // Eat parameter modifiers; `scoped` counts as a modifier unless it is the type name itself
            while (true) {
                if (isParameterModifierExcludingScoped(builder.tokenType)) {
                    eatToken(builder)
                    continue
                } else if (currentIsContextual(builder, CSharpTokenType.SCOPED_KEYWORD)) {
                    val nextTokenType = peekToken(builder, 1)
                    if (nextTokenType == CSharpTokenType.IDENTIFIER) {
                        // `scoped name,` or `scoped name)`: here `scoped` is the parameter type
                        val nextNextTokenType = peekToken(builder, 2)
                        if (nextNextTokenType == CSharpTokenType.COMMA
                            || nextNextTokenType == CSharpTokenType.RPARENTH
                        ) break
                    } else if (nextTokenType == CSharpTokenType.DOT
                        || nextTokenType == CSharpTokenType.DOUBLE_COLON
                    ) break

                    tryEatRemapToken(builder, CSharpTokenType.SCOPED_KEYWORD)
                } else {
                    break
                }
            }

            tryParseType(builder)
            while (builder.tokenType != CSharpTokenType.IDENTIFIER) {
                if (!tryScanNext(builder, DeclartationScope.Statement, true)) break
            }

            tryParseDeclarationIdRole(builder)
            while (tryEatToken(builder, CSharpTokenType.EXCL));
            if (tryEatAnyToken(builder, CSharpTokenType.EQ, CSharpTokenType.NE))
                scanStatement(builder, scope = DeclartationScope.Statement)

            if (position == builder.rawTokenIndex()) {
                warningMarker.drop()
            } else {
                warningMarker.done(parameterType2)
            }

            tryEatToken(builder, CSharpTokenType.COMMA)

            if (lastCurrentOffset == builder.currentOffset) break
            lastCurrentOffset = builder.currentOffset
        }

        if (rawTokenIndexToRollback == builder.rawTokenIndex()) {
            marker.drop()
            return false
        } else {
            marker.done(type)
            return true
        }
    }

    private fun tryScanLambdaBlock(builder: PsiBuilder): Boolean {
        if (builder.tokenType != CSharpTokenType.LAMBDA_ARROW) return false
        scanStatement(builder, scope = DeclartationScope.Body)
        return true
    }

    private fun tryParsePropertiesBlock(builder: PsiBuilder): Boolean {
        return if (builder.tokenType != CSharpTokenType.LBRACE) false else {
            ++depth
            if (tooDeep) tryEatBracesList(builder).also { --depth }
            else {
                val position = builder.rawTokenIndex()
                val marker = builder.mark()
                tryEatToken(builder, CSharpTokenType.LBRACE)

                while (builder.tokenType != null && builder.tokenType != CSharpTokenType.RBRACE) {
                    val marker2 = builder.mark()
                    val startOnAccessor = builder.rawTokenIndex()
                    val modifiersKind = scanModifiers(builder, true)
                    val ifNotPropertyModificator = tryRemapPropertyAccessorKeyword(builder)
                    if (modifiersKind != ModifiersKind.NoModifiers || ifNotPropertyModificator) {
                        scanStatement(builder, scope = DeclartationScope.Body)

                        if (startOnAccessor == builder.rawTokenIndex()) {
                            marker2.drop()
                        } else {
                            marker2.done(CsNode.ACCESSOR_STATEMENT)
                            continue
                        }
                    } else {
                        marker2.rollbackTo()
                    }

                    scanNext(builder, DeclartationScope.Body)
                }

                if (!tryEatToken(builder, CSharpTokenType.RBRACE))
                    addBreakNodeIfEof(builder)

                if (position == builder.rawTokenIndex()) {
                    marker.drop()
                    false
                } else {
                    marker.done(CsNode.BLOCK_LIST)
                    true
                }.also { --depth }
            }
        }
    }

    private fun tryScanWhereConstrains(builder: PsiBuilder) {
        if (!tryEatRemapToken(builder, CSharpTokenType.WHERE_KEYWORD)) return

        do {
            tryParseType(builder)
            tryEatToken(builder, CSharpTokenType.COLON)
            do {
                tryScanTypeParameterConstraint(builder)
            } while (tryEatToken(builder, CSharpTokenType.COMMA))
        } while (tryEatRemapToken(builder, CSharpTokenType.WHERE_KEYWORD))

        while (true) {
            if (isWhereConstrainsTerminator(builder.tokenType)) break
            eatToken(builder)
        }
    }

    private fun tryScanTypeParameterConstraint(builder: PsiBuilder): Boolean {
        val tokenType = builder.tokenType
        return if (tokenType == CSharpTokenType.NEW_KEYWORD) {
            eatToken(builder)
            tryParseParenthesesList(builder)
            true
        } else if (tokenType === CSharpTokenType.ENUM_KEYWORD
            || tokenType === CSharpTokenType.CLASS_KEYWORD
            || tokenType === CSharpTokenType.STRUCT_KEYWORD
        ) {
            eatToken(builder)
            tryEatToken(builder, CSharpTokenType.QUEST)
            true
        } else if (tokenType !== CSharpTokenType.DELEGATE_KEYWORD) {
            tryParseType(builder)
        } else if (isFunctionPointerStart(builder)) {
            tryParseType(builder)
        } else {
            eatToken(builder)
            true
        }
    }

    private fun tryParseDeclarationIdRole(builder: PsiBuilder): Boolean {
        val position = builder.rawTokenIndex()
        val marker = builder.mark()
        tryScanSimpleName(builder)
        return if (position == builder.rawTokenIndex()) {
            marker.drop()
            false
        } else {
            marker.done(CsNode.DECLARATION_ID_ROLE)
            true
        }
    }

    private fun tryScanSimpleName(builder: PsiBuilder): Boolean {
        if (!tryEatAnyToken(builder, CSharpTokenType.IDENTIFIER)) return false
        while (tryEatToken(builder, CSharpTokenType.DOT) && tryEatToken(
                builder,
                CSharpTokenType.IDENTIFIER
            ) || tryParseGenericArgumentsList(builder)
        );
        return true
    }

    private fun tryParseGenericArgumentsList(builder: PsiBuilder): Boolean {
        if (builder.tokenType != CSharpTokenType.LT) return false

        this.genericDepth++
        if (genericDepth > 80) {
            this.genericDepth--

            // Eat LT token without nesting to limit recursion depth
            eatToken(builder)

            return true
        }

        val rawTokenIndexToRollback = builder.rawTokenIndex()
        val marker = builder.mark()
        eatToken(builder)
        var lastCurrentOffset = builder.currentOffset

        do {
            tryScanTypeWithModifier(builder, true)
            if (tryEatToken(builder, CSharpTokenType.GT)
                || isEndOfTypeParameterList(builder)
                || !tryEatToken(builder, CSharpTokenType.COMMA)
            ) break
            if(lastCurrentOffset == builder.currentOffset) break
            lastCurrentOffset = builder.currentOffset
        } while (true)

        if (rawTokenIndexToRollback == builder.rawTokenIndex()) {
            marker.drop()
        } else {
            marker.done(CsNode.GENERIC_TYPE_ARG_LIST_ROLE)
        }

        genericDepth--
        return true
    }

    private val tooDeep: Boolean
        get() = depth > CsParserSettings.maxParserDepth
}
