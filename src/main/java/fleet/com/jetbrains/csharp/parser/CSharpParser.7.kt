package fleet.com.jetbrains.csharp.parser

import fleet.com.intellij.lang.LightPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lang.PsiParser
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.COLON
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.COMMA
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.EQ
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.EXCL
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.FROM_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.IDENTIFIER
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.IN_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.JOIN_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LBRACE
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LBRACKET
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LET_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LPARENTH
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.NEW_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.QUEST
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.RBRACE
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.RBRACKET
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.RETURN_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.SEMICOLON
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.STACKALLOC_KEYWORD
import fleet.com.jetbrains.csharp.parser.CsNode.ATTRIBUTE_DECLARATION
import fleet.com.jetbrains.csharp.parser.CsNode.BLOCK_LIST
import fleet.com.jetbrains.csharp.parser.CsNode.ELEMENT_DECLARATOR
import fleet.com.jetbrains.csharp.parser.CsNode.FIELD_USAGE_ROLE
import fleet.com.jetbrains.csharp.parser.CsNode.GENERIC_TYPE_ARG_LIST_ROLE
import fleet.com.jetbrains.csharp.parser.CsNode.NEW_EXPRESSION

/**
 * Parser for C#. Among other constructs, it handles attribute lists, query expressions, call chains,
 * new and stackalloc expressions, anonymous type initializers, and typeof/default/sizeof expressions.
 */
open class CSharpParser : PsiParser, LightPsiParser {

    private fun tryParseAttributeDeclarations(builder: PsiBuilder): Boolean {
        val from = builder.currentOffset
        while (builder.tokenType == LBRACKET) {
            builder.parse(ATTRIBUTE_DECLARATION) {
                eatToken(builder)
                if (isSomeWord(builder.tokenType) && builder.peekToken() == COLON) {
                    if (builder.tokenType == IDENTIFIER) {
                        CSharpTokenType.CONTEXTUAL_KEYWORDS_MAP[builder.tokenText]?.let { builder.remapCurrentToken(it) }
                    }
                    eatToken(builder)  // attribute target
                    eatToken(builder)
                }
                scanAttributes(builder)
                if (!tryEatToken(builder, RBRACKET)) {
                    addBreakNodeIfEof(builder)
                }
            }
        }
        return builder.currentOffset > from
    }

    private fun tryParseReturnAttributeOrRollback(builder: PsiBuilder): Boolean {
        if (builder.tokenType != LBRACKET) return false
        if (builder.peekToken() != RETURN_KEYWORD) return false
        return tryParseAttributeDeclarations(builder)
    }

    private fun scanAttributes(builder: PsiBuilder) {
        scanAttribute(builder)
        while (builder.tokenType != RBRACKET && builder.tokenType != RBRACE && builder.tokenType != null) {
            if (tryEatToken(builder, COMMA)) {
                if (builder.tokenType == RBRACKET) break
                scanAttribute(builder)
            }
            else {
                if (builder.tokenType == IDENTIFIER) {
                    scanAttribute(builder)
                }
                else if (builder.tokenType == LBRACE) {
                    tryEatBracesList(builder)
                }
                else {
                    builder.advanceLexer()
                }
            }
        }
    }

    private fun scanAttribute(builder: PsiBuilder) {
        parseQualifiedName(builder)
        tryParseParenthesesList(builder)
    }

    private fun parseParameterlessGenericArgumentList(builder: PsiBuilder): Boolean {
        return builder.parse(GENERIC_TYPE_ARG_LIST_ROLE) {
            eatToken(builder)
            eatToken(builder)
        }
    }

    private fun isStartOfQueryExpression(builder: PsiBuilder, mayBeVariableDeclaration: Boolean, mayBeMemberDeclaration: Boolean = false): Boolean {
        if (!currentIsContextual(builder, FROM_KEYWORD)) return false
        val pk1 = builder.peekToken()
        if (isPredefinedType(pk1)) return true
        if (pk1 == IDENTIFIER) {
            val pk2 = builder.peekToken(2)
            if (pk2 == IN_KEYWORD) return true
            if (mayBeVariableDeclaration) {
                when (pk2) {
                    SEMICOLON, COMMA, EQ -> return false
                }
            }
            if (!mayBeMemberDeclaration) return true
            if (pk2 == LPARENTH || pk2 == LBRACE) return false
        }
        return builder.checkAhead {
            eatToken(builder) // from
            scanType(builder) && builder.tokenType.let { it == IDENTIFIER || it == IN_KEYWORD }
        }
    }

    private fun scanQueryExpression(builder: PsiBuilder) {
        // the clause keyword has already been eaten when these are called
        fun scanFromClause() {
            if (builder.peekToken() != IN_KEYWORD) scanType(builder)
            tryEatToken(builder, IDENTIFIER)
            tryEatToken(builder, IN_KEYWORD)
        }
        fun scanJoinClause() {
            if (builder.peekToken() != IN_KEYWORD) scanType(builder)
            tryEatToken(builder, IDENTIFIER)
            tryEatToken(builder, IN_KEYWORD)
        }
        fun scanLetClause() {
            tryEatToken(builder, IDENTIFIER)
            tryEatToken(builder, EQ)
        }
        while (!isLinqQueryTerminator(builder.tokenType)) {
            when (val type = builder.tryEatRemapLinqQueryContextualKeyword()) {
                  FROM_KEYWORD -> scanFromClause()
                  JOIN_KEYWORD -> scanJoinClause()
                  LET_KEYWORD  -> scanLetClause()
                  else -> if (type == null && !tryScanUnambiguousExpressionPart(builder) && builder.tokenType != RBRACE) {
                      eatToken(builder)
                  }
            }
        }
    }

    private fun scanCallChain(builder: PsiBuilder) {
        while (tryEatCallChainDelimeter(builder)) {
            if (!tryParseOrRollbackMethodCallOrTypedLambdaOrStaticTypeUsage(builder, false)) {
                builder.parse(FIELD_USAGE_ROLE) {
                    eatToken(builder)
                }
            }
            tryEatAllTokens(builder, QUEST, EXCL)
            tryParseBracketListOfStatements(builder)
        }
    }

    private fun parseNewOrStackallocExpression(builder: PsiBuilder): Boolean {
        return builder.parse(NEW_EXPRESSION) {
            if (!tryEatToken(builder, NEW_KEYWORD)) tryEatToken(builder, STACKALLOC_KEYWORD)
            when (builder.tokenType) {
                LBRACE -> { // new without type
                    tryParseAnonymousTypeInitializationBlock(builder)
                }
                LBRACKET -> { // implicitly typed array
                    parseBracketListOfStatements(builder)
                    tryParseAnonymousTypeInitializationBlock(builder)
                }
                LPARENTH -> { // implicit object creation
                    if (!isImplicitObjectCreation(builder)) tryParseType(builder)
                    tryParseArgumentsParenthList(builder)
                    tryParseAnonymousTypeInitializationBlock(builder)
                }
                else -> {
                    tryParseType(builder)
                    tryParseArgumentsParenthList(builder)
                    tryParseAnonymousTypeInitializationBlock(builder)
                }
            }
        }
    }

    private var depth = 0

    private fun tryParseAnonymousTypeInitializationBlock(builder: PsiBuilder): Boolean {
        if (builder.tokenType != LBRACE) return false
        depth++
        if (getTooDeep()) {
            // nested too deeply: skip the braces without building nodes
            return tryEatBracesList(builder).also {
                depth--
            }
        }
        return builder.parse(BLOCK_LIST) {
            tryEatToken(builder, LBRACE)
            var loopCheck = builder.currentOffset
            while (builder.tokenType != RBRACE && builder.parse(ELEMENT_DECLARATOR) {
                    parseAnonymousTypeMemberInitializer(builder)
                    tryEatAnyToken(builder, COMMA, SEMICOLON)
                }) {
                if (loopCheck == builder.currentOffset) break
                loopCheck = builder.currentOffset
            }
            if (!tryEatToken(builder, RBRACE)) addBreakNodeIfEof(builder)
        }.also {
            depth--
        }
    }

    private fun parseAnonymousTypeMemberInitializer(builder: PsiBuilder) {
        if (isNamedAssignment(builder)) {
            builder.parse(FIELD_USAGE_ROLE) {
                tryEatToken(builder, IDENTIFIER)
            }
            tryEatToken(builder, EQ)
        }
        scanStatement(builder, scope = DeclartationScope.Statement)
    }

    private fun scanTypeOfOrDefaultOfOrSizeOf(builder: PsiBuilder) {
        eatToken(builder) // keyword
        tryParseParenthesesList(builder) {
            tryParseTypeOrVoid(builder)
            while (!isParenthesisTerminator(builder.tokenType)) scanNext(builder, DeclartationScope.Statement)
        }
    }

}
