package fleet.com.jetbrains.csharp.parser

import fleet.com.intellij.lang.ASTNode
import fleet.com.intellij.lang.LightPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lang.PsiParser
import fleet.com.intellij.psi.tree.IElementType

open class CSharpParser : PsiParser, LightPsiParser {

    private var genericDepth: Int = 0
    private var depth: Int = 0

    override fun parse(root: IElementType, builder: PsiBuilder): ASTNode {
        parseLight(root, builder)
        return builder.treeBuilt
    }

    override fun parseLight(root: IElementType, builder: PsiBuilder) {
        when (root) {
            CsNode.FILE -> builder.parseEvenEmpty(CsNode.FILE) {
                builder.tryParseAttributeDeclarations()
                builder.tryParseExternUsingList()
                while (!builder.eof()) {
                    builder.scanNext(DeclartationScope.File)
                }
            }
            else -> error("unknown root $root in parsing request")
        }
    }

    protected fun PsiBuilder.scanNext(scope: DeclartationScope) {
        if (!tryScanNext(scope)) {
            eatToken()
        }
    }

    private fun PsiBuilder.tryScanNext(
        scope: DeclartationScope,
        stopAtComma: Boolean = false
    ): Boolean {
        if (eof()) return false
        // Guard against stack overflow on deeply nested input
        depth++
        val result = if (tooDeep) {
            eatAll(this)
        } else {
            tryParseDeclaration(scope) ||
                    tryParseStatement(stopAtComma, scope)
        }
        depth--
        return result
    }

    private fun PsiBuilder.tryParseUnambiguousStatement(scope: DeclartationScope): Boolean {
        val old = currentOffset
        val tt = tokenType
        when (tt) {
            CSharpTokenType.LBRACE -> parseBlockList(scope)
            CSharpTokenType.IF_KEYWORD -> parseIfElse()
            CSharpTokenType.DO_KEYWORD -> parseDoWhile()
            CSharpTokenType.TRY_KEYWORD -> parseTryCatch()
            CSharpTokenType.USING_KEYWORD -> parseUsingStatement()
            CSharpTokenType.WHILE_KEYWORD -> parseKOPS(CsNode.WHILE_ELEMENT)
            CSharpTokenType.FOR_KEYWORD -> parseKOPS(CsNode.FOR_ELEMENT)
            CSharpTokenType.FOREACH_KEYWORD -> parseKOPS(CsNode.FOREACH_ELEMENT)
            CSharpTokenType.LOCK_KEYWORD -> parseKOPS(CsNode.LOCK_ELEMENT)
            CSharpTokenType.CHECKED_KEYWORD -> parseKOPS(CsNode.CHECKED_ELEMENT)
            CSharpTokenType.UNCHECKED_KEYWORD -> parseKOPS(CsNode.UNCHECKED_ELEMENT)
            CSharpTokenType.UNSAFE_KEYWORD -> if (isUnsafeKopsStart()) {
                parseKOPS(CsNode.UNSAFE_ELEMENT)
            }
            CSharpTokenType.FIXED_KEYWORD -> if (isFixedKopsStart()) parseKOPS(CsNode.FIXED_ELEMENT)
            CSharpTokenType.DELEGATE_KEYWORD -> if (isDelegateKopsStart()) {
                parseKOPS(CsNode.DELEGATE_ELEMENT)
            }
            CSharpTokenType.SWITCH_KEYWORD -> parseSwitchStatementOrExpression()
            CSharpTokenType.NAMESPACE_KEYWORD -> parseNamespaceDeclaration()
            CSharpTokenType.PP_SHARP -> parsePreprocessorDirective()
            CSharpTokenType.CASE_KEYWORD -> parseSwitchStatementArm()
            CSharpTokenType.DEFAULT_KEYWORD -> if (isDefaultSwitchArmStarts()) parseSwitchStatementArm()
            CSharpTokenType.IDENTIFIER -> when (peekToken()) {
                CSharpTokenType.COLON -> if (scope == DeclartationScope.Statement) {
                    parse(CsNode.NAMED_ARG_ID_ROLE) {
                        eatToken()
                    }
                } else {
                    parse(CsNode.GOTO_LABEL_STATEMENT) {
                        eatToken()
                        eatToken()
                    }
                }
                CSharpTokenType.USING_KEYWORD -> if (currentIsContextual(CSharpTokenType.AWAIT_KEYWORD)) {
                    parseUsingStatement()
                }
                else -> {}
            }
        }
        return currentOffset > old
    }

    private fun PsiBuilder.parseSwitchStatementOrExpression() {
        val next = peekToken()
        if (next == CSharpTokenType.LPARENTH) {
            parseKOPS(CsNode.SWITCH_STATEMENT_ELEMENT)
        } else {
            parseSwitchExpression()
        }
    }

    private fun PsiBuilder.parseSwitchExpression(): Boolean {
        return parse(CsNode.SWITCH_EXPRESSION) {
            tryEatToken(CSharpTokenType.SWITCH_KEYWORD)
            eatUntilAny(CSharpTokenType.LBRACE, CSharpTokenType.RBRACE)
            if (tokenType == CSharpTokenType.LBRACE) {
                depth++
                if (tooDeep) {
                    tryEatBracesList()
                } else {
                    parse(CsNode.BLOCK_LIST) {
                        tryEatToken(CSharpTokenType.LBRACE)
                        while (!(tokenType == CSharpTokenType.RBRACE || tokenType == null)) {
                            while (isSwitchBranchStarts()) {
                                parseSwitchStatementArm()
                            }
                            if (!tryParseSwitchExpressionArm()) {
                                eatToken()
                            }
                        }
                        if (!tryEatToken(CSharpTokenType.RBRACE)) {
                            addBreakNodeIfEof()
                        }
                    }
                }
                depth--
            }
        }
    }

    private fun PsiBuilder.tryParseSwitchExpressionArm(): Boolean {
        return parse(CsNode.SWITCH_EXPRESSION_ARM) {
            while (!tokenType.isPatternExpressionTerminator()) {
                scanPatternExpressionPart()
            }
            scanStatement(true, scope = DeclartationScope.Statement)
            eatUntilAny(CSharpTokenType.COMMA, CSharpTokenType.RBRACE)
            tryEatToken(CSharpTokenType.COMMA)
        }
    }

    private fun PsiBuilder.scanOperatorIsUsage() {
        tryEatToken(CSharpTokenType.IS_KEYWORD)
        tryEatRemapToken(CSharpTokenType.NOT_KEYWORD)

        val next = peekToken()
        if ((next == CSharpTokenType.IDENTIFIER || next == CSharpTokenType.LPARENTH) &&
            currentIsContextual(CSharpTokenType.VAR_KEYWORD)
        ) {
            tryEatRemapToken(CSharpTokenType.VAR_KEYWORD)
            tryEatToken(CSharpTokenType.IDENTIFIER)
        } else {
            while (tokenType != CSharpTokenType.LPARENTH &&
                tryParseType() && currentIsContextual(CSharpTokenType.OR_KEYWORD) &&
                !peekToken().isPatternExpressionTerminator()
            ) {
                tryEatRemapToken(CSharpTokenType.OR_KEYWORD)
            }
        }
        while (!tokenType.isPatternExpressionTerminator()) {
            scanPatternExpressionPart()
        }
    }

    private fun PsiBuilder.scanPatternExpressionPart() {
        depth++
        if (tooDeep) {
            eatToken()
        } else if (!tryScanPatternExpressionPart() && !tryScanUnambiguousExpressionPart()) {
            eatToken()
        }
        depth--
    }

}
