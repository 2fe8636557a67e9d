package fleet.com.jetbrains.csharp.parser

import fleet.com.intellij.lang.LightPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lang.PsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.IDENTIFIER
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.INTERPOLATED_STRINGS
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.INTERPOLATED_STRING_ENDS
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.INTERPOLATED_STRING_STARTS
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LBRACE
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LBRACKET
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LPARENTH
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.PARTIAL_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.RBRACE
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.RPARENTH
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.SIMPLE_LITERALS
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.STRINGS
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.THIS_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.UNDERSCORE_KEYWORD

// This file shows part of the CSharpParser class: the helpers that parse qualified names,
// designators, strings, and the bracketed, parenthesised and braced lists.
// Members declared in other parts that this part uses:
//   protected fun scanNext(builder: PsiBuilder, scope: DeclartationScope)
//   private fun tryScanUnambiguousExpressionPart(builder: PsiBuilder): Boolean
//   private fun scanType(builder: PsiBuilder): Boolean
//   private fun scanNamedTypePart(builder: PsiBuilder): Boolean
//   private fun parseBracketListOfStatements(builder: PsiBuilder): Boolean
//   private val tooDeep: Boolean
open class CSharpParser : PsiParser, LightPsiParser {

    private var depth: Int = 0

    private fun parseQualifiedName(builder: PsiBuilder): Boolean = builder.parse(CsNode.DECLARATION_ID_ROLE) { scanQualifiedName(builder) }

    private fun scanQualifiedName(builder: PsiBuilder) {
        scanNamedTypePart(builder)

        // todo: why \"this\"?
        while (isDotOrColonColonOrDotDot(builder.tokenType) && builder.peekToken() != THIS_KEYWORD) {
            builder.eatToken()
            scanNamedTypePart(builder)
        }
    }

    private fun scanDesignatorName(builder: PsiBuilder): Boolean {
        if (builder.tokenType == IDENTIFIER) {
            if (!builder.tryEatRemapToken(UNDERSCORE_KEYWORD))
                scanQualifiedName(builder)
            return true
        }
        return false
    }

    private fun parseDesignatorName(builder: PsiBuilder): Boolean = builder.parse(CsNode.DECLARATION_ID_ROLE) { scanDesignatorName(builder) }

    private fun isPartialMember(builder: PsiBuilder): Boolean {
        return builder.currentIsContextual(PARTIAL_KEYWORD) && builder.checkAhead {
            builder.eatToken()

            scanType(builder)
                    && isPossibleMemberName(builder)
        }
    }

    // assuming that string has more tokens than simple string literal
    private fun parseStringExpression(builder: PsiBuilder): Boolean {
        return builder.parse {
            if (parseInterpolatedOrSingleStringExpression(builder))
                if (isConcatenationMemberAhead(builder)) {
                    while (isConcatenationMemberAhead(builder)) {
                        builder.eatToken()
                        if (builder.tokenType !in SIMPLE_LITERALS && builder.tokenType != IDENTIFIER) {
                            parseInterpolatedOrSingleStringExpression(builder)
                        } else {
                            builder.eatToken()
                        }
                    }

                    CsNode.STRING_EXPRESSION
                } else
                    null
            else
                null
        }
    }

    private fun parseInterpolatedOrSingleStringExpression(builder: PsiBuilder): Boolean =
        tryParseInterpolatedStringExpression(builder) || tryParseSingleStringTokenExpression(builder)

    private fun tryParseInterpolatedStringExpression(builder: PsiBuilder): Boolean {
        if (builder.tokenType !in INTERPOLATED_STRING_STARTS)
            return false

        builder.parse(CsNode.INTERPOLATED_STRING_LITERAL_EXPRESSION) {
            var nestingDepth = 0
            while (builder.tokenType != null) {
                if (builder.tokenType in INTERPOLATED_STRING_STARTS) {
                    nestingDepth++
                }
                if (builder.tokenType in INTERPOLATED_STRING_ENDS) {
                    --nestingDepth
                }
                if (!tryParseSingleStringTokenExpression(builder) && !tryScanUnambiguousExpressionPart(builder))
                    builder.eatToken()

                if (nestingDepth == 0)
                    break
            }
        }

        return true
    }


    private fun tryParseSingleStringTokenExpression(builder: PsiBuilder): Boolean {
        if (builder.tokenType !in STRINGS)
            return false

        val node =
            if (builder.tokenType in INTERPOLATED_STRINGS)
                CsNode.INTERPOLATED_STRING_LITERAL_EXPRESSION_PART
            else
                CsNode.STRING_LITERAL_EXPRESSION

        builder.parse(node) {
            builder.eatToken()
        }

        return true
    }

    private fun tryParseBlockList(builder: PsiBuilder, scope: DeclartationScope): Boolean {
        if (builder.tokenType != LBRACE)
            return false

        parseBlockList(builder, scope)
        return true
    }

    private fun tryParseParenthesesList(
        builder: PsiBuilder,
        type: IElementType = CsNode.PARENT_LIST,
        action: () -> Unit
    ): Boolean {
        if (builder.tokenType != LPARENTH)
            return false

        depth++
        return if (tooDeep) {
            tryEatParenthesisList(builder).also { depth-- }
        } else {
            builder.parse(type) {
                builder.tryEatToken(LPARENTH)
                action()
                if (!builder.tryEatToken(RPARENTH))
                    addBreakNodeIfEof(builder)
            }.also { depth-- }
        }
    }

    private inline fun tryParseBlockList(builder: PsiBuilder, action: () -> Unit): Boolean {
        if (builder.tokenType != LBRACE)
            return false

        depth++
        return if (tooDeep) {
            tryEatBracesList(builder).also { depth-- }
        } else {
            builder.parse(CsNode.BLOCK_LIST) {
                builder.tryEatToken(LBRACE)
                action()
                if (!builder.tryEatToken(RBRACE))
                    addBreakNodeIfEof(builder)
            }.also { depth-- }
        }
    }

    private fun parseBlockList(builder: PsiBuilder, scope: DeclartationScope): Boolean {
        depth++
        return if (tooDeep) {
            tryEatBracesList(builder).also { depth-- }
        } else {
            builder.parse(CsNode.BLOCK_LIST) {
                builder.eatToken() // eat '{'
                while (!addBreakNodeIfEof(builder) && !builder.tryEatToken(RBRACE))
                    scanNext(builder, scope)
            }.also { depth-- }
        }
    }

    private fun tryParseParenthesesList(builder: PsiBuilder): Boolean {
        if (builder.tokenType != LPARENTH)
            return false

        parseParenthesesList(builder)
        return true
    }

    private fun parseParenthesesList(builder: PsiBuilder): Boolean {
        depth++
        return if (tooDeep) {
            tryEatParenthesisList(builder).also { depth-- }
        } else {
            builder.parse(CsNode.PARENT_LIST) {
                builder.eatToken() // eat '('
                while (!builder.tokenType.isParenthesisTerminator)
                    scanNext(builder, DeclartationScope.Statement)
                if (!builder.tryEatToken(RPARENTH)) {
                    addBreakNodeIfEof(builder)
                }
            }.also { depth-- }
        }
    }

    private fun tryParseBracketListOfStatements(builder: PsiBuilder): Boolean {
        if (builder.tokenType != LBRACKET)
            return false

        parseBracketListOfStatements(builder)
        return true
    }


}
