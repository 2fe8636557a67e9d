/*
 * Builds a C# syntax tree from the token stream of a PsiBuilder, entered through parse or
 * parseLight for a FILE root, which reads leading attributes and extern/using directives and then
 * calls scanNext until end of input. Each scanNext first tries tryParseDeclaration and then a
 * statement through scanStatement and tryScanStatementTokens, and eats one token when neither
 * makes progress, so the outer loop keeps advancing. Most helpers share one pattern: record
 * rawTokenIndex, open a marker, scan, then done the marker with a CsNode type when tokens were
 * consumed, drop it when none were, or roll back when a guess failed. Two counters are shared by
 * all methods: depth, raised and lowered around each recursive helper so that nesting past
 * MAX_RECURSION_DEPTH is skipped without building nodes, and genericDepth, which limits nested
 * generic argument lists to 80.
 */
package fleet.com.jetbrains.csharp.parser

import fleet.com.intellij.lang.ASTNode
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
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.AWAIT_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.CATCH_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.COMMA
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.DO_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.ELSE_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.FINALLY_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.GT
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.IF_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.IN_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LBRACE
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.PP_START_REGION
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.SCOPED_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.TRY_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.WHEN_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.WHILE_KEYWORD
import fleet.com.jetbrains.csharp.parser.CsNode.CASE_ARM
import fleet.com.jetbrains.csharp.parser.CsNode.CASE_STATEMENTS_LIST
import fleet.com.jetbrains.csharp.parser.CsNode.DO_WHILE_ELEMENT
import fleet.com.jetbrains.csharp.parser.CsNode.GENERAL_PREPROCESSOR_DIRECTIVE
import fleet.com.jetbrains.csharp.parser.CsNode.IF_ELSE_ELEMENT
import fleet.com.jetbrains.csharp.parser.CsNode.REGION_START_PREPROCESSOR_DIRECTIVE
import fleet.com.jetbrains.csharp.parser.CsNode.TRY_CATCH_ELEMENT
import fleet.com.jetbrains.csharp.parser.CsNode.USING_ELEMENT
import fleet.com.jetbrains.csharp.parser.CsNode.USING_SCOPED_STATEMENT
import fleet.com.jetbrains.csharp.parser.CsNode.VARIABLE_DEFINITION_STATEMENT
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.EQ
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.EXCL
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.FROM_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.JOIN_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LBRACKET
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.LET_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.NEW_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.QUEST
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.RBRACKET
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.RETURN_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.STACKALLOC_KEYWORD
import fleet.com.jetbrains.csharp.parser.CsNode.ATTRIBUTE_DECLARATION
import fleet.com.jetbrains.csharp.parser.CsNode.BLOCK_LIST
import fleet.com.jetbrains.csharp.parser.CsNode.ELEMENT_DECLARATOR
import fleet.com.jetbrains.csharp.parser.CsNode.FIELD_USAGE_ROLE
import fleet.com.jetbrains.csharp.parser.CsNode.GENERIC_TYPE_ARG_LIST_ROLE
import fleet.com.jetbrains.csharp.parser.CsNode.NEW_EXPRESSION
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.ASTERISK
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.DOUBLE_COLON
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.DYNAMIC_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.MANAGED_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.PARTIAL_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.READONLY_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.RPARENTH
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.UNMANAGED_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.VOID_KEYWORD
import fleet.com.jetbrains.csharp.parser.CsNode.CONTEXTUAL_KEYWORD_WRAPPER
import fleet.com.jetbrains.csharp.parser.CsNode.FUNCTION_POINTER_ARG_LIST_ROLE
import fleet.com.jetbrains.csharp.parser.CsNode.LINE_STATEMENT
import fleet.com.jetbrains.csharp.parser.CsNode.NAMESPACE_ALIAS_ROLE
import fleet.com.jetbrains.csharp.parser.CsNode.TUPLE_FIELD_ROLE
import fleet.com.jetbrains.csharp.parser.CsNode.TYPE_USAGE_ROLE
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.INTERPOLATED_STRINGS
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.INTERPOLATED_STRING_ENDS
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.INTERPOLATED_STRING_STARTS
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.SIMPLE_LITERALS
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.STRINGS
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.THIS_KEYWORD
import fleet.com.jetbrains.csharp.parser.CSharpTokenType.UNDERSCORE_KEYWORD

open class CSharpParser : PsiParser, LightPsiParser {

    /**
     * Only tryParseGenericArgumentsList changes this counter: it increments on entry, and once the
     * count passes 80 it eats the single `<` and returns true without recursing, restoring the
     * count on both paths.
     */
    private var genericDepth: Int = 0
    /** Current nesting depth across the stack-guarded parsing helpers. */
    private var depth: Int = 0
    // members written as fun name(builder: PsiBuilder, ...), called in the other form too
    private val tryParseDeclarationIdRole: (PsiBuilder).() -> Boolean = ::tryParseDeclarationIdRole
    private val tryParseType: (PsiBuilder).() -> Boolean = ::tryParseType
    private val tryParseTypeOrVoid: (PsiBuilder).() -> Boolean = ::tryParseTypeOrVoid
    private val tryParseGenericArgumentsList: (PsiBuilder).() -> Boolean = ::tryParseGenericArgumentsList
    private val parseDesignatorName: (PsiBuilder).() -> Boolean = ::parseDesignatorName
    private val tryParseAttributeDeclarations: (PsiBuilder).() -> Boolean = ::tryParseAttributeDeclarations
    private val tryScanUnambiguousExpressionPart: (PsiBuilder).() -> Boolean = ::tryScanUnambiguousExpressionPart
    private val tryParsePropertiesBlock: (PsiBuilder).() -> Boolean = ::tryParsePropertiesBlock
    private val tryParseStatement: (PsiBuilder).(Boolean, DeclartationScope) -> Boolean = ::tryParseStatement
    private val tryParseParenthesesList: (PsiBuilder).() -> Boolean = ::tryParseParenthesesList
    /**
     * Receiver-style overloads with defaulted arguments that forward to the builder-parameter
     * functions; the JvmName keeps each JVM signature apart from the function it forwards to,
     * whose first parameter is also a PsiBuilder.
     */
    @JvmName("tryParseParenthesesListOf") private fun PsiBuilder.tryParseParenthesesList(type: IElementType = CsNode.PARENT_LIST, action: () -> Unit) = tryParseParenthesesList(this, type, action)
    @JvmName("tryParseParenthesizedParameterListOf") private fun PsiBuilder.tryParseParenthesizedParameterList(parameterType: IElementType? = CsNode.PARAMETER_DECLARATION) = tryParseParenthesizedParameterList(this, parameterType)
    @JvmName("scanStatementOf") private fun PsiBuilder.scanStatement(stopAtComma: Boolean = true, eatSemicolon: Boolean = true, scope: DeclartationScope = DeclartationScope.Body) = scanStatement(this, stopAtComma, eatSemicolon, scope)

    /**
     * parseLight leaves the finished markers in the builder, and treeBuilt then assembles them
     * into the returned AST.
     */
    override fun parse(root: IElementType, builder: PsiBuilder): ASTNode {
        parseLight(root, builder)
        return builder.treeBuilt
    }

    /**
     * Only CsNode.FILE is accepted as a root; any other root fails with an error instead of
     * parsing.
     */
    override fun parseLight(root: IElementType, builder: PsiBuilder) {
        when (root) {
            // Leading attributes such as `[assembly: X]` and the extern/using directive list are
            // read once here, before the member loop starts.
            CsNode.FILE -> builder.parseEvenEmpty(CsNode.FILE) {
                builder.tryParseAttributeDeclarations()
                builder.tryParseExternUsingList()
                // scanNext eats a token whenever tryScanNext reports no progress, which keeps this
                // loop moving until eof.
                while (!builder.eof()) {
                    builder.scanNext(DeclartationScope.File)
                }
            }
            else -> error("unknown root $root in parsing request")
        }
    }

    /**
     * Fallback step used by the body loops: whatever tryScanNext cannot claim is eaten as one
     * loose token, so loops built on scanNext cannot stall on it.
     */
    protected fun PsiBuilder.scanNext(scope: DeclartationScope) {
        if (!tryScanNext(scope)) {
            eatToken()
        }
    }

    /**
     * stopAtComma is only forwarded to the statement attempt; the declaration attempt does not use
     * it.
     */
    private fun PsiBuilder.tryScanNext(
        scope: DeclartationScope,
        stopAtComma: Boolean = false
    ): Boolean {
        // Returning at eof before touching depth keeps the counter balanced and lets callers'
        // loops end.
        if (eof()) return false
        // Guard against stack overflow on deeply nested input
        depth++
        val result = if (tooDeep) {
            // Past the depth limit the rest of the input is handed to eatAll instead of recursing
            // further, and its result becomes this call's result.
            eatAll(this)
        } else {
            // Declarations are tried first; tryParseDeclaration rolls back when its guess fails,
            // so the same tokens are then scanned as a statement.
            tryParseDeclaration(this, scope) ||
                    tryParseStatement(stopAtComma, scope)
        }
        depth--
        return result
    }

    /**
     * Dispatches on the current token to a dedicated parser, and the result is only whether
     * currentOffset moved, so a branch whose start check fails (isUnsafeKopsStart,
     * isFixedKopsStart, isDelegateKopsStart, isDefaultSwitchArmStarts) reports false and leaves
     * its tokens for expression scanning.
     */
    private fun PsiBuilder.tryParseUnambiguousStatement(scope: DeclartationScope): Boolean {
        val old = currentOffset
        when (tokenType) {
            CSharpTokenType.LBRACE -> parseBlockList(this, scope)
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
                // Identifier plus colon: in Statement scope it is a named argument, `f(x: 1)`, and
                // only the name is wrapped, leaving the colon; in other scopes it is a goto label,
                // `L:`, and both tokens go into GOTO_LABEL_STATEMENT.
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
                // `await using ...`: the identifier is accepted only when its text is the
                // contextual await keyword.
                CSharpTokenType.USING_KEYWORD -> if (currentIsContextual(CSharpTokenType.AWAIT_KEYWORD)) {
                    parseUsingStatement()
                }
                else -> {}
            }
        }
        // Progress is measured by character offset, so any branch that consumed a token counts as
        // success even if it built no node.
        return currentOffset > old
    }

    /**
     * The switch keyword is current here; a following `(` means a switch statement `switch (x) {
     * ... }`, anything else means the expression form `x switch { ... }`, whose subject was
     * scanned earlier.
     */
    private fun PsiBuilder.parseSwitchStatementOrExpression() {
        val next = peekToken()
        if (next == CSharpTokenType.LPARENTH) {
            parseKOPS(CsNode.SWITCH_STATEMENT_ELEMENT)
        } else {
            parseSwitchExpression()
        }
    }

    /**
     * Eats the keyword, skips any tokens up to `{` or `}`, then builds one BLOCK_LIST of arms;
     * past the depth limit the braces are skipped without nodes.
     */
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
                            // Statement-style `case` and `default` arms may also appear inside the
                            // braces and are parsed as CASE_ARM before each expression arm.
                            while (isSwitchBranchStarts()) {
                                parseSwitchStatementArm()
                            }
                            // When the arm parser reports failure one token is eaten, so a stray
                            // token cannot stall the loop.
                            if (!tryParseSwitchExpressionArm()) {
                                eatToken()
                            }
                        }
                        // A missing `}` at end of input is marked by addBreakNodeIfEof instead of
                        // being reported here.
                        if (!tryEatToken(CSharpTokenType.RBRACE)) {
                            addBreakNodeIfEof()
                        }
                    }
                }
                depth--
            }
        }
    }

    /**
     * An arm is scanned in three steps: pattern parts up to a pattern terminator, then the result
     * expression as a Statement-scope statement that stops at a comma, then leftovers up to `,` or
     * `}`, with the comma eaten into the arm node.
     */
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

    /**
     * Handles the right side of `is`, with an optional `not` remapped to its keyword first.
     */
    private fun PsiBuilder.scanOperatorIsUsage() {
        tryEatToken(CSharpTokenType.IS_KEYWORD)
        tryEatRemapToken(CSharpTokenType.NOT_KEYWORD)

        // `is var x` and `is var (a, b)`: `var` counts as the keyword only when an identifier or
        // `(` follows it, and only an identifier is eaten here; a `(` is left for the pattern loop
        // below.
        val next = peekToken()
        if ((next == CSharpTokenType.IDENTIFIER || next == CSharpTokenType.LPARENTH) &&
            currentIsContextual(CSharpTokenType.VAR_KEYWORD)
        ) {
            tryEatRemapToken(CSharpTokenType.VAR_KEYWORD)
            tryEatToken(CSharpTokenType.IDENTIFIER)
        } else {
            // Otherwise types joined by `or` are parsed in turn: for `x is int or long`, int is
            // parsed, `or` is remapped because long is not a terminator, long is parsed, and the
            // loop stops. A current `(` skips this loop so positional patterns reach the pattern
            // scanner.
            while (tokenType != CSharpTokenType.LPARENTH &&
                tryParseType() && currentIsContextual(CSharpTokenType.OR_KEYWORD) &&
                !peekToken().isPatternExpressionTerminator()
            ) {
                tryEatRemapToken(CSharpTokenType.OR_KEYWORD)
            }
        }
        // Whatever remains of the pattern, such as a designation or `and`/`when` parts, is scanned
        // piece by piece until a terminator.
        while (!tokenType.isPatternExpressionTerminator()) {
            scanPatternExpressionPart()
        }
    }

    /**
     * One pattern step under the depth guard: pattern-specific forms first, then general
     * expression parts, and a single eaten token when neither claims the current token or the
     * limit is exceeded.
     */
    private fun PsiBuilder.scanPatternExpressionPart() {
        depth++
        if (tooDeep) {
            eatToken()
        } else if (!tryScanPatternExpressionPart() && !tryScanUnambiguousExpressionPart()) {
            eatToken()
        }
        depth--
    }

    
    /**
     * List pattern `[a, .., b]`: elements are scanned as pattern parts until `]`, `}` or end of
     * input, and a `}` is left unconsumed so an enclosing property pattern can still close.
     */
    private fun parseBracketPatternExpression(builder: PsiBuilder): Boolean
    {
        depth++
        return if (tooDeep) {
            // Nesting is too deep: skip to the closing bracket without building nodes
            builder.eatToRBracket()
        } else {
            val position = builder.rawTokenIndex()
            val mark = builder.mark()

            builder.tryEatToken(CSharpTokenType.LBRACKET)

            while (builder.tokenType != CSharpTokenType.RBRACKET &&
                builder.tokenType != CSharpTokenType.RBRACE &&
                builder.tokenType != null) {
                builder.scanPatternExpressionPart()
            }

            if (!builder.tryEatToken(CSharpTokenType.RBRACKET))
                addBreakNodeIfEof(builder)

            // No BRACKET_LIST node is made when nothing was consumed; otherwise the node covers
            // the brackets and their contents.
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

  

    /**
     * Property pattern clause `{ Name: pattern, ... }`; nothing happens unless the current token
     * is `{`, and depth is only touched in that case, so its increment and decrement stay paired
     * inside the if.
     */
    private fun parsePropertyPatternClause(builder: PsiBuilder) {
        if (builder.tokenType == CSharpTokenType.LBRACE) {
            depth++
            if (tooDeep) tryEatBracesList(builder)
            else {
                val position = builder.rawTokenIndex()
                val mark = builder.mark()

                builder.tryEatToken(CSharpTokenType.LBRACE)

                while (builder.tokenType != CSharpTokenType.RBRACE && builder.tokenType != null) {
                    builder.tryParsePropertyPattern()
                    // Commas and semicolons are both accepted as separators; any other token that
                    // is not the closing brace is handed to the pattern scanner so the loop keeps
                    // advancing.
                    if (!builder.tryEatAnyToken(CSharpTokenType.COMMA, CSharpTokenType.SEMICOLON) && builder.tokenType != CSharpTokenType.RBRACE)
                        builder.scanPatternExpressionPart()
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

    /**
     * Guesses which declaration the upcoming tokens form and returns whether anything was
     * consumed. Attributes are parsed before the marker opens, so they end up as siblings in front
     * of the declaration node rather than inside it, and the trailing `|| hasAttributes` makes
     * attributes alone count as progress.
     */
    private fun tryParseDeclaration(builder: PsiBuilder, scope: DeclartationScope): Boolean {
        val hasAttributes = tryParseAttributeDeclarations(builder)
        val mark = builder.mark()
        val positionBefore = builder.rawTokenIndex()
        // Modifiers are eaten inside the marker, so a rollback also returns them to the token
        // stream for the statement path.
        val modifiers = builder.scanModifiers(false)

        val inType = scope == DeclartationScope.Type
        val local = scope == DeclartationScope.Body || scope == DeclartationScope.Statement
        val haveModifiers = modifiers != ModifiersKind.NoModifiers

        // Branch order matters: constructors, destructors, const, event, fixed buffers and type
        // declarations are recognised by their leading tokens before the type-plus-name guesses
        // run.
        val declarationType = if (isConstructorDeclarationStart(builder, scope, modifiers, hasAttributes))
            builder.scanCtorDeclaration()
        else when {
            inType &&
                    builder.tokenType == CSharpTokenType.TILDE ->
                builder.scanDestructorDeclaration()

            builder.tokenType == CSharpTokenType.CONST_KEYWORD ->
                builder.scanConstDeclaration(scope)

            builder.tokenType == CSharpTokenType.EVENT_KEYWORD ->
                builder.scanEventDeclaration()

            builder.tokenType == CSharpTokenType.FIXED_KEYWORD && !builder.isFixedKopsStart() ->
                builder.scanFixedSizeBufferDeclaration()

            builder.isTypeDeclarationStart() ->
                builder.scanTypeDeclaration()

            (inType || haveModifiers) && builder.tryScanEndOfConversionOperatorDeclaration() ->
                CsNode.OPERATOR_DECLARATION

            // In a body, `await ...` and query expressions starting with `from` produce null,
            // which rolls everything back so the statement path parses them as expressions instead
            // of as `Type name` declarations.
            !inType && !haveModifiers && isAwaitContextualKeyword(builder) ->
                null

            !inType && !haveModifiers && isStartOfQueryExpression(builder, true) ->
                null

            // Local variables such as `var x = 1;` or `Type x, y;` become
            // VARIABLE_DEFINITION_STATEMENT, with the rest of the statement consumed by the
            // helper.
            isPossibleVarDefinition(scope, modifiers) &&
                    builder.tryScanVarDefinitionStatementOrRollback() ->
                CsNode.VARIABLE_DEFINITION_STATEMENT

            // In Statement scope nothing beyond the forms above is tried, so methods, fields and
            // properties are not guessed inside expressions.
            scope == DeclartationScope.Statement ->
                null

            // After a return type: an operator keyword leads to an operator declaration, a field
            // shape (only inside a type or after modifiers) to a field, and a member name to an
            // indexer, property or method. Without modifiers in a body only the method form is
            // tried, which covers local functions such as `int Add(int a) => a;`.
            tryParseTypeOrVoid(builder) -> {
                if (scanOperatorKeyword(builder, !inType && !haveModifiers))
                    builder.continueScanOperatorDeclaration()
                else if ((inType || haveModifiers) && isFieldDeclaration(builder, false))
                    builder.continueScanNormalFieldDeclaration()
                else if (builder.tryParseMemberName()) {
                    (if (!haveModifiers && local) null else builder.continueScanIndexerOrPropertyDeclaration())
                        ?: builder.continueScanMethodDeclaration(haveModifiers)
                }
                else null
            }

            else -> null
        }

        // Three outcomes: no declaration type rolls back to just after the attributes; a type with
        // no consumed tokens drops the marker; otherwise the marker becomes a node of that type.
        return when {
            declarationType == null -> {
                mark.rollbackTo()

                false
            }

            positionBefore == builder.rawTokenIndex() -> {
                mark.drop()

                false
            }

            else -> {
                mark.done(declarationType)

                true
            }
        } || hasAttributes
    }

    /**
     * Scans one expression construct that can be recognised by its first token and returns whether
     * it handled it; the static and parenthesis branches and the final identifier fallback return
     * their sub-parser's result, while every other handled branch reports true.
     */
    private fun tryScanUnambiguousExpressionPart(builder: PsiBuilder): Boolean {
        when (builder.tokenType) {
            // `sizeof(T)`, `typeof(T)`, `default(T)` and a bare `default` all go through the same
            // keyword-plus-optional-parentheses scanner.
            CSharpTokenType.SIZEOF_KEYWORD,
            CSharpTokenType.TYPEOF_KEYWORD,
            CSharpTokenType.DEFAULT_KEYWORD ->
                scanTypeOfOrDefaultOfOrSizeOf(builder)

            // A leading `static` here can only begin a static lambda; if no lambda shape follows,
            // the result is false and the caller handles the keyword.
            CSharpTokenType.STATIC_KEYWORD ->
               return builder.tryParseLambdaOrRollback()

            CSharpTokenType.LPARENTH -> {
                return builder.tryParseParenthesisExpression()
            }

            
            CSharpTokenType.IS_KEYWORD ->
                builder.scanOperatorIsUsage()

            CSharpTokenType.AS_KEYWORD ->
                builder.scanOperatorAsUsage()

            // `out var x` and `ref var x`, as written in argument lists.
            CSharpTokenType.OUT_KEYWORD ->
                builder.scanOutVarIdExpression()

            CSharpTokenType.STACKALLOC_KEYWORD ->
                parseNewOrStackallocExpression(builder)
            
            
            CSharpTokenType.SWITCH_KEYWORD ->
                builder.parseSwitchExpression()

            // `[return: X]` is an attribute; any other `[` is parsed as a BRACKET_LIST of
            // statements.
            CSharpTokenType.LBRACKET -> {
                if (!tryParseReturnAttributeOrRollback(builder)) builder.parseBracketListOfStatements()
                
            }

            // Identifier starts are split into `await` forms, `nameof(...)`, an alias-qualified
            // type `alias::T`, a query expression, and finally calls, lambdas and generic type
            // usages; only that last case can report false.
            CSharpTokenType.IDENTIFIER -> {
                // A contextual "await" keyword: either "await using" or an awaited expression
                if (builder.tryEatRemapToken(CSharpTokenType.AWAIT_KEYWORD)) {
                    if (builder.peekToken() == CSharpTokenType.USING_KEYWORD) builder.scanUsingStatement()
                    else if (!builder.tryParseMethodLambdaOrTypeOrRollback()) builder.tryEatToken(CSharpTokenType.IDENTIFIER)
                }
                else if (isNameofOperator(builder)) {
                    // nameof is remapped to its keyword and its argument list parsed as an
                    // ordinary parenthesized list, so `nameof(x.y)` gets a PARENT_LIST.
                    builder.tryEatRemapToken(CSharpTokenType.NAMEOF_KEYWORD)

                    parseParenthesesList(builder)
                }
                else if (builder.peekToken() == CSharpTokenType.DOUBLE_COLON) tryParseType(builder)
                else if (isStartOfQueryExpression(builder, false))
                    scanQueryExpression(builder)
                else
                    return builder.tryParseMethodLambdaOrTypeOrRollback()
            }

            else -> {
                // Remaining first tokens: `new`, a `.Name` continuation of a member chain, string
                // literals, the empty generic list in `typeof(List<>)`, and function pointer
                // types.
                if (isPossibleNewExpression(builder))
                    parseNewOrStackallocExpression(builder)
                else if (builder.tokenType == CSharpTokenType.DOT && builder.nextIs(CSharpTokenType.IDENTIFIER))
                    scanCallChain(builder)
                else if (CSharpTokenType.STRINGS.contains(builder.tokenType)) parseStringExpression(builder)
                else if (builder.tokenType == CSharpTokenType.LT && builder.nextIs(CSharpTokenType.GT))
                    parseParameterlessGenericArgumentList(builder)
                else if (isFunctionPointerStart(builder)) {
                    // scanFunctionPointerType does not wrap its tokens, so a TYPE_USAGE_ROLE
                    // marker is opened around it here and dropped if it consumed nothing.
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

    /**
     * Wraps scanStatement in a marker. A null kind means the statement already built its own node
     * or stopped at a closing token, so the marker is dropped and success is only whether tokens
     * were consumed; otherwise a node of that kind is made when tokens were consumed.
     */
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

    /**
     * Depth-guarded entry to tryScanStatementTokens; past the limit the tokens up to the end of
     * the statement are eaten and null is returned, so callers build no node for them.
     */
    private fun scanStatement(builder: PsiBuilder, stopAtComma: Boolean = true,
                              eatSemicolon: Boolean = true, scope: DeclartationScope = DeclartationScope.Body): CsStatementNode? {
        depth++
       return if (tooDeep) {
            builder.eatToEndOfStatement()

            null
        } else {
            builder.tryScanStatementTokens(scope, eatSemicolon, stopAtComma)
        }.also { depth-- }
    }


  /**
   * Namespace declarations, where the parse lambda's final expression picks the node type:
   * `namespace A.B;` gives NAMESPACE_FILE_SCOPE_DECLARATION whose body is every following member
   * up to end of input or a stray `}`, while `namespace A.B { ... }` gives
   * NAMESPACE_BLOCK_DECLARATION.
   */
  private fun PsiBuilder.parseNamespaceDeclaration(): Boolean {
    return parse {
      tryEatToken(CSharpTokenType.NAMESPACE_KEYWORD)
      parseQualifiedName(this)

      // Tokens between the name and `;`, `{` or `}` are skipped so the body still attaches to this
      // declaration.
      eatUntilAny(CSharpTokenType.SEMICOLON, CSharpTokenType.LBRACE, CSharpTokenType.RBRACE)
      // The `;` of the file-scoped form gets its own NAMESPACE_FILE_SCOPE_HEADER node; when the
      // token is not `;` the lambda yields null and no header is made.
      parse {
        if (tryEatToken(SEMICOLON)) CsNode.NAMESPACE_FILE_SCOPE_HEADER else null
      }

      when {
        // A `;` just before means the file-scoped form was found; as at file level, attributes and
        // directives are then read before the members.
        previousToken() == SEMICOLON -> {
          tryParseAttributeDeclarations()
          tryParseExternUsingList()
          while (tokenType != null && tokenType != RBRACE) scanNext(
            scope = DeclartationScope.File
          )
          CsNode.NAMESPACE_FILE_SCOPE_DECLARATION
        }
        else -> {
          // Block form: the body runs inside a BLOCK_LIST until its `}`, which tryParseBlockList
          // eats or marks as missing at end of input.
          tryParseBlockList(this) {
            scanNamespaceBody(false)
          }
          CsNode.NAMESPACE_BLOCK_DECLARATION
        }
      }
    }
  }

  /**
   * Member loop of a block namespace: nested namespaces recurse, `using (` is a using statement
   * rather than a directive so it goes through statement scanning, directive lists and global
   * attributes have their own parsers, and everything else goes through scanNext at File scope.
   * With isFileScope false a `}` ends the loop without being eaten.
   */
  private fun PsiBuilder.scanNamespaceBody(isFileScope: Boolean) {
    while (true) {
      when {
        tokenType == null -> break
        tokenType == NAMESPACE_KEYWORD -> parseNamespaceDeclaration()
        tokenType == RBRACE && !isFileScope -> break
        tokenType == USING_KEYWORD && peekToken() == LPARENTH ->
          scanNext(DeclartationScope.Statement)
        // Counts as handled only when the directive list reports true; otherwise the later
        // branches get the token.
        tryParseExternUsingList() -> Unit
        isPossibleGlobalAttributeDeclaration() -> {
          tryParseAttributeDeclarations()
        }
        else -> scanNext(DeclartationScope.File)
      }
    }
  }

  /**
   * An identifier start is allowed for `global using`; the loop body is empty because the loop
   * conditions themselves parse one directive per pass until neither kind matches.
   */
  private fun PsiBuilder.tryParseExternUsingList(): Boolean {
    return if (tokenType == EXTERN_KEYWORD || tokenType == USING_KEYWORD || tokenType == IDENTIFIER) {
      parse(CsNode.USING_LIST_ROLE) {
        while (tryParseExternAliasDirective() || tryParseUsingDirective()) {
        }
      }
    } else false
  }

  private fun PsiBuilder.scanOutVarIdExpression() {
    // out var id
    // ::=
    // out_keyword var_keyword id

    //scan out or ref keyword
    if (!tryEatAllTokens(OUT_KEYWORD, REF_KEYWORD)) return

    // `var` is taken as the keyword only when the token after it is an identifier, as in `out var
    // x`; otherwise, as in `out x` or `out int x`, nothing more is eaten here.
    if (peekToken(1) != IDENTIFIER) return

    if (!tryEatRemapToken(VAR_KEYWORD)) return
    eatToken()
  }

  /**
   * `expr as Type`: the type after `as` becomes a TYPE_USAGE_ROLE.
   */
  private fun PsiBuilder.scanOperatorAsUsage() {
    tryEatToken(AS_KEYWORD)
    tryParseType()
  }


  // Parses a lambda with optional `static` / `async` modifiers; an async lambda with a return type
  // is detected by looking ahead and rolling back.
  private fun PsiBuilder.tryParseLambdaOrRollback(): Boolean {
    //parse async keyword to the left, atm it is not mandatory
    var isStatic = false
    // isStatic and isAsync record which of the two modifiers precede the lambda, in either order,
    // `static async` or `async static`.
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
    // offset is the number of modifier tokens to skip when peeking: for `static async (x) => x` it
    // is 2, so peekToken(2) is the `(`.
    val offset = (if (isStatic) 1 else 0) + (if (isAsync) 1 else 0)
    val tokenAfterModifiers = peekToken(offset)
    // Three plain shapes after the modifiers: a parenthesized list that getParenthesisKind
    // classifies as a lambda, a single name before `=>`, and `delegate (...)`. With no match and
    // no async modifier, the result is false and the tokens stay untouched.
    when {
      (tokenAfterModifiers == LPARENTH && getParenthesisKind(offset) == AfterRParenthResult.Lambda) -> parseLambda(isAsync)
      (tokenAfterModifiers == IDENTIFIER && peekToken(offset + 1) == LAMBDA_ARROW) -> parseLambda(isAsync)
      (tokenAfterModifiers == DELEGATE_KEYWORD && peekToken(offset + 1) == LPARENTH) -> parseLambda(isAsync)
      !isAsync -> return false
    }

    // Looks ahead for an explicit return type: skip the first token and an optional `static`,
    // parse a type or void, then require a parenthesized list or a name followed by `=>`, as in
    // `async Task<int> (x) => ...`.
    val isLambdaWithReturnType = checkAhead {
      eatToken()
      tryEatToken(STATIC_KEYWORD)
      tryParseTypeOrVoid() // return type
      when {
        tryEatParenthesisList() -> tokenType == LAMBDA_ARROW
        tryEatToken(IDENTIFIER) -> tokenType == LAMBDA_ARROW
        else -> false
      }
    }
    if (!isLambdaWithReturnType) return false

    // When such a return type is found, the lambda is parsed with hasReturnType so the type
    // becomes part of the LAMBDA_EXPRESSION.
    parseLambda(true, true)

    return true
  }

  // Parses `x => ...`, an async lambda, a method call, a typed lambda or a static type usage
  // starting at an identifier.
  private fun PsiBuilder.tryParseMethodLambdaOrTypeOrRollback(): Boolean {
    // Only identifier starts are handled; anything else reports false at once.
    if (tokenType != IDENTIFIER) return false

    return when {
      nextIs(LAMBDA_ARROW) -> {
        // x => ...
        parseLambda(false)
        true
      }
      // A leading `async` first tries the async lambda forms; if none fits, `async` is treated as
      // an ordinary name, so a method named async can still be called.
      currentIsContextual(CSharpTokenType.ASYNC_KEYWORD) -> {
        tryParseLambdaOrRollback() ||
          tryParseOrRollbackMethodCallOrTypedLambdaOrStaticTypeUsage(true)
      }
      else -> {
        tryParseOrRollbackMethodCallOrTypedLambdaOrStaticTypeUsage(false)
      }
    }
  }

  /**
   * Decides by the token after the identifier: a `(` always reports true, a `<` reports whether
   * the generic form was recognised, and any other token reports false.
   */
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

        // When `=>` follows the argument list, the tokens are parsed as a lambda whose return type
        // is the identifier, as in `Foo (x) => x`.
        if (!isMethodCall)
          parseLambda(isAsync, true)
        true
      }
      // The lambda yields null when neither `(` nor `.` follows the generic list, for example in
      // the comparison `a < b`, and the result is then false.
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
    // Only the name is wrapped in NAMED_ARG_ID_ROLE; the colon is eaten afterwards as a loose
    // token between that node and the argument expression.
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
    // Each pass consumes something: a named-argument prefix, one argument expression that stops at
    // a comma, a comma, or a single unparsed token. For `M(x: 1, y)` this gives the named id with
    // its colon, a statement for 1, the comma, and a statement for y.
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
  /**
   * Shared shape for keyword statements: keyword, optional parenthesized header and one body
   * statement. `while (a) b();` yields WHILE_ELEMENT holding the keyword, a PARENT_LIST and the
   * body, while `checked { ... }` has no header at all.
   */
  private fun PsiBuilder.parseKOPS(type: CsKopsNode): Boolean {
    return parse(type) {
      eatToken()
      tryParseParenthesesList()
      scanStatement(scope = DeclartationScope.Statement)
    }
  }

  /**
   * Body first, then any run of catch and finally clauses, all in one node. A catch header is a
   * parameter list whose entries become VARIABLE_DEFINITION_STATEMENT nodes, and a filter may use
   * `when` or `if`, as in `catch (Exception e) when (e is X) { }`.
   */
  private fun PsiBuilder.parseTryCatch(): Boolean {
    return parse(TRY_CATCH_ELEMENT) {
      tryEatToken(TRY_KEYWORD)
      scanStatement(scope = DeclartationScope.Statement)
      while (tryEatAnyToken(FINALLY_KEYWORD, CATCH_KEYWORD)) {
        tryParseParenthesizedParameterList(VARIABLE_DEFINITION_STATEMENT)
        if (tryEatRemapToken(WHEN_KEYWORD) || tryEatToken(IF_KEYWORD))
          tryParseParenthesesList()
        scanStatement(scope = DeclartationScope.Statement)
      }
    }
  }

  /**
   * The whole chain `if (a) x; else if (b) y; else z;` becomes one IF_ELSE_ELEMENT: each pass eats
   * an optional `if` and its condition, then the body, and repeats while an `else` follows. The
   * body is skipped when `else` comes straight after the condition.
   */
  private fun PsiBuilder.parseIfElse(): Boolean {
    return parse(IF_ELSE_ELEMENT) {
      do {
        tryEatToken(IF_KEYWORD)
        tryParseParenthesesList()
        if (tokenType != ELSE_KEYWORD)
          scanStatement(scope = DeclartationScope.Statement)
      }
      while (tryEatToken(ELSE_KEYWORD))
    }
  }

  /**
   * `do body while (cond);`: the condition and semicolon are only taken when `while` follows the
   * body.
   */
  private fun PsiBuilder.parseDoWhile(): Boolean {
    return parse(DO_WHILE_ELEMENT) {
      tryEatToken(DO_KEYWORD)
      scanStatement(scope = DeclartationScope.Statement)
      if (tryEatToken(WHILE_KEYWORD)) {
        tryParseParenthesesList()
        tryEatToken(SEMICOLON)
      }
    }
  }

  /**
   * Same marker handling as tryParseStatement: a null kind keeps only the progress flag, otherwise
   * a node of the returned kind is made when tokens were consumed.
   */
  private fun PsiBuilder.parseUsingStatement(): Boolean {
    val resultMarker = mark()
    val position = rawTokenIndex()
    val nodeType = scanUsingStatement()
    return when {
      nodeType == null -> {
        resultMarker.drop()
        position != rawTokenIndex()
      }
      position == rawTokenIndex() -> {
        // no tokens consumed
        resultMarker.drop()
        false
      }
      else -> {
        resultMarker.done(nodeType)
        true
      }
    }
  }

  /**
   * `await` is accepted both before and after `using`. `using (...)` and `using {` are scanned as
   * one Body statement and give USING_ELEMENT; the other forms are declarations such as `using var
   * f = Open();` and give USING_SCOPED_STATEMENT.
   */
  private fun PsiBuilder.scanUsingStatement(): IElementType? {
    tryEatRemapToken(AWAIT_KEYWORD)
    tryEatToken(USING_KEYWORD)
    tryEatRemapToken(AWAIT_KEYWORD)
    if (tokenType == LPARENTH || tokenType == LBRACE) {
      scanStatement(scope = DeclartationScope.Body)
      return USING_ELEMENT
    }
    tryEatRemapPossibleScopedKeyword(false)
    // When no `Type name` or `var name` declaration fits, the rest is scanned as an expression
    // statement that does not stop at commas.
    if (!tryScanVarDefinitionStatementOrRollback())
      // then it should be plain expression
      scanStatement(false, scope = DeclartationScope.Body)
    return USING_SCOPED_STATEMENT
  }

  /**
   * A switch section label: the `case` or `default` keyword, the label itself, then the section's
   * statements. A single token before `:`, as in `case 1:`, is eaten directly.
   */
  private fun PsiBuilder.parseSwitchStatementArm(): Boolean {
    return parse(CASE_ARM) {
      eatToken()
      when {
        tokenType == RBRACE -> { /* do nothing */
        }
        tokenType == COLON -> { /* do nothing */
        }
        nextIs(COLON) -> {
          eatToken()
        }
        else -> {
          // Type pattern check: `case int n:` is recognised when a type is followed by an
          // identifier that is not the contextual `when`, and the rest up to `:` is then eaten.
          // Otherwise the marker rolls back and the whole label is eaten by eatUntilColon.
          val isPattern = with(mark()) {
            val patternPosition = rawTokenIndex()
            val scanned = tryParseType() && tokenType == CSharpTokenType.IDENTIFIER && !currentIsContextual(WHEN_KEYWORD)
            if (!scanned) {
              rollbackTo()
              return@with false
            }

            eatUntilColon()
            drop()
            return@with patternPosition != rawTokenIndex()
          }
          if (!isPattern) {
            eatUntilColon()
          }
        }
      }

      // After the colon, unless another label follows at once as in `case 1: case 2:`, the
      // statements up to the next label are collected. elementsInList starts at -1 before a `{`,
      // so a section that is only a block, `case 1: { ... }`, counts 0 and gets no
      // CASE_STATEMENTS_LIST, while `case 1: f(); break;` counts 2 and does.
      if (tryEatToken(COLON) && !isSwitchBranchStarts()) {
        with(mark()) {
          val markIndex = rawTokenIndex()
          var elementsInList = 0
          if (tokenType == LBRACE) {
            elementsInList--
          }
          while (tryScanNext(DeclartationScope.Statement)) {
            elementsInList++
            if (isSwitchBranchStarts()) break
          }
          // do not break our nodes semantic, add a break; statement
          if (addBreakNodeIfEof()) elementsInList++
          val nodeType = if (elementsInList == 0) null else CASE_STATEMENTS_LIST
          // With zero statements the marker is dropped; a list node is also skipped when no tokens
          // were consumed.
          if (nodeType == null) {
            drop()
            if (markIndex != rawTokenIndex()) {
            }
          }
          else if (markIndex == rawTokenIndex()) drop() else done(nodeType)
        }
      }
    }
  }

  private fun PsiBuilder.tryEatRemapPossibleScopedKeyword(isFunctionPointerParameter: Boolean): Boolean {
    // `scoped ref`, `scoped out` and `scoped in` remap `scoped` directly. Otherwise a lookahead
    // past `scoped` scans a type and checks the following token, always rolling back, and only a
    // positive answer remaps the keyword; without a remap the token stays an identifier.
    if (!currentIsContextual(SCOPED_KEYWORD)) return false
    // "scoped ref", "scoped out" or "scoped in"
    return when (peekToken(1)) {
      REF_KEYWORD,
      OUT_KEYWORD,
      IN_KEYWORD -> tryEatRemapToken(SCOPED_KEYWORD)
      else -> {
        val canBeType = with(mark()) {
          eatToken()
          val noError = scanType() ||
            if (isFunctionPointerParameter) tokenType != COMMA && tokenType != GT
            else tokenType != IDENTIFIER
          rollbackTo()
          noError
        }
        canBeType && tryEatRemapToken(SCOPED_KEYWORD)
      }
    }
  }

  /**
   * A directive runs from `#` to the end of its line; `#region` gets
   * REGION_START_PREPROCESSOR_DIRECTIVE and every other directive GENERAL_PREPROCESSOR_DIRECTIVE.
   */
  private fun PsiBuilder.parsePreprocessorDirective(): Boolean {
    return with(mark()) {
      val position = rawTokenIndex()
      eatToken() // eat #

      val nodeType =
        if (tokenType == PP_START_REGION) {
          eatToNewLine()
          REGION_START_PREPROCESSOR_DIRECTIVE
        }
        else {
          eatToNewLine()
          GENERAL_PREPROCESSOR_DIRECTIVE
        }
      if (nodeType == null) {
        drop()
        position != rawTokenIndex()
      }
      else if (position == rawTokenIndex()) {
        drop()
        false
      }
      else {
        done(nodeType)
        true
      }
    }
  }

  /**
   * getParenthesisKind classifies the parenthesis by what follows it: `(x) => x` becomes a lambda,
   * `(a, b) = t` a deconstruction, `(int)x` a cast whose PARENT_LIST holds the type and anything
   * up to `)`, and other cases an ordinary parenthesized list. Any `(` start reports true.
   */
  private fun PsiBuilder.tryParseParenthesisExpression(): Boolean {
    if (tokenType != LPARENTH) return false

    when (getParenthesisKind()) {
      AfterRParenthResult.Lambda -> parseLambda(false)
      AfterRParenthResult.Unknown -> tryParseParenthesesList()
      AfterRParenthResult.DeconstructionAssignment -> tryParseDeconstruction(false)
      AfterRParenthResult.ExplicitCast -> {
        tryParseParenthesesList {
          tryParseType()
          eatToRParenth()
        }
      }
    }

    return true
  }


  /**
   * Lambda layout: `static`, then `async` and `static` again so either modifier order works, an
   * optional return type, then parameters as a parenthesized list, an anonymous-method `delegate
   * (...)`, or one bare name in LAMBDA_PARAMETER_ROLE. The body is scanned with eatSemicolon false
   * so the enclosing statement keeps its `;`.
   */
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
      // Anonymous methods such as `delegate (x) { ... }` have no arrow; tryEatToken then consumes
      // nothing and the block is scanned as the body.
      tryEatToken(CSharpTokenType.LAMBDA_ARROW)
      scanStatement(eatSemicolon = false, scope = DeclartationScope.Body)
    }

  /**
   * Each parameter gets its own LAMBDA_PARAMETER_ROLE with attributes outside it. A name followed
   * by `)`, `,` or `=` is a bare name, like `b` in `(ref int a, b = 1)`; otherwise a type comes
   * first. Leftovers up to `)` or `,`, such as `= 1`, stay inside the parameter node.
   */
  private fun PsiBuilder.parseLambdaParameterList(): Boolean =
    tryParseParenthesesList {
      while(!tokenType.isParenthesisTerminator) {
        tryParseAttributeDeclarations()
        parse(CsNode.LAMBDA_PARAMETER_ROLE) {
          scanParameterModifiers(this, false)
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
      // Exactly `extern alias Name;` is accepted: the alias word must be followed by an identifier
      // and a semicolon, and anything else yields null.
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
    // The early check passes only for `using` and for `global` followed by `using`. A directive
    // must end with `;`; without it, or without a name after `using`/`static`, the lambda yields
    // null, which is how `using (var x = ...)` is declined here.
    return parseOrRollback {
      tryEatRemapToken(CSharpTokenType.GLOBAL_KEYWORD)
      tryEatToken(CSharpTokenType.USING_KEYWORD)
      tryEatToken(CSharpTokenType.STATIC_KEYWORD)
      // 'using' NamespaceOrTypeName
      if (tokenType != CSharpTokenType.IDENTIFIER) null
      else {
        parseQualifiedName(this)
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
      // record is contextual, so it is matched by text after the fixed keywords.
      currentIsContextual(CSharpTokenType.RECORD_KEYWORD) -> scanClassOrStructOrInterfaceDeclaration()
      else -> null
    }
  }

  /**
   * The node type returned by the keyword scan drives the rest: record classes and record structs
   * get INPLACE_RECORD_FIELD_DECLARATION entries for their primary parameter list, other types
   * PARAMETER_DECLARATION entries. Base list, where clauses, a Type-scope body and an optional
   * `;`, as in `record R(int X);`, follow.
   */
  private fun PsiBuilder.scanClassOrStructOrInterfaceDeclaration(): CsTypeDeclarationNode? {
    val decl = tryScanClassInterfaceStructOrRecordDeclarationKeywords() ?: return null
    // The name and its generic parameter list form one DECLARATION_ID_ROLE; the lambda reports
    // false when no identifier is present.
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
    tryScanWhereConstrains(this)
    tryParseBlockList(this, DeclartationScope.Type)
    tryEatToken(CSharpTokenType.SEMICOLON)
    return decl
  }

  /**
   * For `enum E : byte { A, B = 2 }` the base type after `:` becomes a TYPE_USAGE_ROLE and the
   * members are parsed inside one BLOCK_LIST whose braces tryParseBlockList handles.
   */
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
    tryParseBlockList(this) {
      parseEnumMemberDeclarations()
    }
    tryEatToken(CSharpTokenType.SEMICOLON)
    return CsNode.ENUM_DECLARATION
  }

  /**
   * Parses the first member, then the inner loop handles separators and later members until `}`.
   * For `{ A, B = 1, }`: A is parsed, the comma eaten, B parsed, the next comma eaten, and the `}`
   * returns. The outer loop only repeats through `continue` after bad tokens are skipped.
   */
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
        // Leading junk is skipped: Abort at `}` or end of input ends the list, Continue retries
        // from the top of the loop.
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
          // Up to one `;` and one `,` are eaten per pass, so runs such as `A,, B` are absorbed
          // over several passes.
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

  /**
   * Returns Continue at once when already at the expected token. Otherwise eats tokens until a `,`
   * or `;` (left in place), a possible member start (Continue), or `}` or end of input (Abort).
   */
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

    /**
     * EnumMemberDeclaration:
     * AttributeDeclarations_opt IDENTIFIER
     * AttributeDeclarations_opt IDENTIFIER = Expression
     */
    private fun PsiBuilder.parseEnumMemberDeclaration() {
        tryParseAttributeDeclarations()
        // The marker opens after the attributes, so a member node covers name, value and skipped
        // junk but not its attributes.
        val marker: PsiBuilder.Marker = mark()
        val oldPosition = rawTokenIndex()

        tryParseDeclarationIdRole()
        // The value after `=` is one Statement-scope statement, which stops at the comma before
        // the next member.
        if (tryEatToken(this, CSharpTokenType.EQ)) {
            scanStatement(scope = DeclartationScope.Statement)
        }
        // Anything left before a member terminator stays inside the member node.
        while (!isEnumMemberTerminator(tokenType)) {
            eatToken(this)
        }
        if (oldPosition == rawTokenIndex()) {
            marker.drop()
        } else {
            marker.done(CsNode.ENUM_MEMBER_DECLARATION)
        }
    }

    /**
     * `delegate int D(int x);`: return type, name and parameter list, with the trailing `;` taken
     * by the final statement scan.
     */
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
        // Reached after the return type and member name; the parameter list is required.
        val position: Int = rawTokenIndex()
        // The list alone is not enough without modifiers: the next token must be a where clause,
        // `{`, `=>`, `;` or end of input, so `Type Name(args)` followed by other tokens is not
        // claimed as a method.
        val result = if (!tryParseParenthesizedParameterList()) {
            false
        } else if (haveModifiers
            || isCurrentTokenWhereOfConstraintClause(this)
            || tokenType == CSharpTokenType.LBRACE
            || tokenType == CSharpTokenType.LAMBDA_ARROW
            || tokenType == CSharpTokenType.SEMICOLON
            || tokenType == null
        ) {
            tryScanWhereConstrains(this)

            // A `;` or closing bracket right after the header is eaten as the end of a bodiless
            // method; anything else is scanned as the body, either a block or `=> expr;`.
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
        // Rolling back to after the member name and returning null makes tryParseDeclaration roll
        // back too, so the tokens are re-read as a statement.
        if (!result) {
            marker.rollbackTo()
            return null
        }
        marker.drop()
        return if (position != rawTokenIndex()) CsNode.METHOD_DECLARATION else null
    }

    /**
     * Recognises the start of a local variable: `var x` through the local helper, or `Type x`
     * where isFieldDeclaration accepts what follows. Only the type and name are consumed; the
     * initializer is left for the caller. The local helper below is the one called here, taking
     * precedence over the member function of the same name.
     */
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
            // The rest of the statement is scanned with stopAtComma false, so `int a = 1, b = 2;`
            // stays one VARIABLE_DEFINITION_STATEMENT.
            scanStatement(false, scope = DeclartationScope.Statement)
            true
        } else {
            false
        }


    /**
     * Designations in patterns and deconstructions: `var x`, `var (x, y)`, or a possibly modified
     * type followed by a name. The typed form rolls back when no type is found and reports true
     * only when tokens were consumed.
     */
    private fun PsiBuilder.tryScanVariableDesignation(): Boolean {
        if (currentIsContextual(CSharpTokenType.VAR_KEYWORD)) {
            // `var x`
            val lookedToken = peekToken()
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

        val result = tryScanTypeWithModifier(this)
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

    /**
     * Each element is a bare name, a nested tuple, or an optional `name:` followed by a
     * designation. After `var` bare names become DECLARATION_ID_ROLE nodes; without it they are
     * scanned as plain names with `_` remapped to the discard keyword. `(int a, var (b, c)) = t`
     * shows both nested forms.
     */
    private fun PsiBuilder.tryParseDeconstruction(hasVar: Boolean): Boolean =
        tryParseParenthesesList(CsNode.DECONSTRUCTION_DEFINITION_LIST) {
            while (!tokenType.isParenthesisTerminator) {
                val lookedToken = peekToken()
                if (tokenType == CSharpTokenType.IDENTIFIER && (lookedToken.isParenthesisTerminator || lookedToken == CSharpTokenType.COMMA || lookedToken == CSharpTokenType.EQ)) {
                    if (hasVar) parseDesignatorName(this) else scanDesignatorName(this)
                } else {
                    tryScanNamedIdArg()
                    tryParseDeconstruction(false) || tryScanVariableDesignation()
                }

                // Leftovers up to `)`, `,` or `}` are skipped so the next element starts cleanly.
                eatUntilAny(CSharpTokenType.RPARENTH, CSharpTokenType.COMMA, CSharpTokenType.RBRACE)
                tryEatToken(this, CSharpTokenType.COMMA)
            }
        }


    /**
     * Each declarator is a name and its rest up to `,` or `;`. A lone declarator keeps no inner
     * node, so `int a;` is one FIELD_DECLARATION; with several, as in `int a = 1, b;`, each
     * declarator that consumed tokens becomes its own FIELD_DECLARATION and the whole becomes
     * MULTIPLE_FIELDS_DECLARATION.
     */
    private fun PsiBuilder.continueScanNormalFieldDeclaration(): CsDeclarationNode {
        var declaratorCount = 0

        do {
            val oldPosition = currentOffset
            declaratorCount++

            val marker = mark()
            val outerPosition = rawTokenIndex()
            tryParseDeclarationIdRole()

            scanStatement(scope = DeclartationScope.Statement)
            tryEatToken(this, CSharpTokenType.SEMICOLON)

            val innerPosition = rawTokenIndex()
            if (tokenType != CSharpTokenType.COMMA && declaratorCount <= 1)
                marker.drop()
            else if (outerPosition == innerPosition)
                marker.drop()
            else
                marker.done(CsNode.FIELD_DECLARATION)

        } while (tryEatToken(this, CSharpTokenType.COMMA) && oldPosition != currentOffset)

        return if (declaratorCount <= 1) CsNode.FIELD_DECLARATION
                         else CsNode.MULTIPLE_FIELDS_DECLARATION
    }

    /**
     * `C(int x) : base(x) { }`: name, parameters, then the rest, initializer and body, as one Body
     * statement.
     */
    private fun PsiBuilder.scanCtorDeclaration(): CsCtorDeclarationNode {
        tryParseDeclarationIdRole()
        tryParseParenthesizedParameterList()
        scanStatement(scope = DeclartationScope.Body)

        return CsNode.CTOR_DECLARATION
    }

    /**
     * `~C() { }`, only recognised in Type scope.
     */
    private fun PsiBuilder.scanDestructorDeclaration(): CsDestructorDeclarationNode {
        tryEatToken(this, CSharpTokenType.TILDE)
        tryParseDeclarationIdRole()
        tryParseParenthesizedParameterList()
        scanStatement(scope = DeclartationScope.Body)
        return CsNode.DESTRUCTOR_DECLARATION
    }

    /**
     * `fixed byte buf[16];`: after the element type, the name and its `[16]` are handled by the
     * field declarator loop.
     */
    private fun PsiBuilder.scanFixedSizeBufferDeclaration(): CsStatementNode {
        tryEatToken(this, CSharpTokenType.FIXED_KEYWORD)
        tryParseType()
        return continueScanNormalFieldDeclaration()
    }

    /**
     * `event EventHandler E;` or an accessor block `{ add { } remove { } }`; without a block the
     * rest is one statement.
     */
    private fun PsiBuilder.scanEventDeclaration(): CsEventDeclarationNode {
        tryEatToken(this, CSharpTokenType.EVENT_KEYWORD)
        tryScanTypeWithModifier(this)
        tryParseDeclarationIdRole()

        if (!tryParsePropertiesBlock())
            scanStatement(scope = DeclartationScope.Body)

        return CsNode.EVENT_DECLARATION
    }

    /**
     * Same declarator scheme as fields. A single constant in a body, `const int X = 1;`, is
     * CONST_DEFINITION_STATEMENT, at type or file level CONST_DECLARATION; several are
     * MULTIPLE_CONST_DECLARATION in any scope.
     */
    private fun PsiBuilder.scanConstDeclaration(scope: DeclartationScope): CsStatementNode {
        tryEatToken(this, CSharpTokenType.CONST_KEYWORD)
        tryParseType()

        var declaratorCount = 0

        do {
            val oldPosition = currentOffset
            declaratorCount++
            val marker = mark()
            val outerPosition = rawTokenIndex()

            tryParseDeclarationIdRole()
            scanStatement(true, scope = DeclartationScope.Statement)

            val innerPosition = rawTokenIndex()
            if (tokenType != CSharpTokenType.COMMA && declaratorCount <= 1) marker.drop()
            else if (outerPosition == innerPosition) marker.drop()
            else marker.done(CsNode.CONST_DECLARATION)

        } while (tryEatToken(this, CSharpTokenType.COMMA) && oldPosition != currentOffset)

        return if (declaratorCount <= 1) {
            when (scope) {
                DeclartationScope.Body,
                DeclartationScope.Statement -> CsNode.CONST_DEFINITION_STATEMENT
                else -> CsNode.CONST_DECLARATION
            }
        } else CsNode.MULTIPLE_CONST_DECLARATION
    }

    /**
     * Chosen by the last token of the member name: `this` followed by `[` is an indexer, an
     * identifier followed by `{` or `=>` a property. Everything else returns null so the method
     * form is tried.
     */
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

    /**
     * `int this[int i] { get; }`: the bracketed parameters become a BRACKET_LIST of
     * PARAMETER_DECLARATION, followed by `=> expr` or an accessor block and an optional `;`.
     */
    private fun PsiBuilder.scanIndexerDeclaration(): CsIndexerDeclarationNode {
        scanMemberName()
        tryReadBracketParameterList(this)
        if (!tryScanLambdaBlock(this))
            tryParsePropertiesBlock()
        tryEatToken(this, CSharpTokenType.SEMICOLON)
        return CsNode.INDEXER_DECLARATION
    }

    private fun PsiBuilder.scanPropertyBody(): CsPropertyDeclarationNode {

        // An accessor block may carry an initializer, `int P { get; } = 5;`; without a block the
        // body is `=> expr;`.
        if (tryParsePropertiesBlock()) {
            if (tokenType == CSharpTokenType.EQ) {
                scanStatement(scope = DeclartationScope.Body)
            }
        } else {
            tryScanLambdaBlock(this)
        }

        return CsNode.PROPERTY_DECLARATION
    }

    /**
     * After `operator` (or `implicit`/`explicit`) and an optional checked or unchecked, a
     * conversion type is parsed if one is there; otherwise the next token is the operator symbol.
     */
    private fun PsiBuilder.continueScanOperatorDeclaration(): CsOperatorDeclarationNode {
        tryEatAnyToken(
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

        if (!tryParseTypeOrVoid()) {
            when (eatToken(this)) {
                // `>>` and `>>>` arrive as separate `>` tokens, so up to two more are eaten after
                // the first.
                CSharpTokenType.GT -> {
                    // >> and >>>
                    if (tryEatToken(this, CSharpTokenType.GT)) {
                        tryEatToken(this, CSharpTokenType.GT)
                    }
                }
                // A `?` symbol takes a following `=` with it.
                CSharpTokenType.QUEST -> tryEatToken(this, CSharpTokenType.EQ)
            }
        }

        tryParseParenthesizedParameterList()
        scanStatement(scope = DeclartationScope.Body)

        return CsNode.OPERATOR_DECLARATION
    }

    /**
     * Each `[...]` group becomes one ATTRIBUTE_DECLARATION, so `[a][b]` gives two. A target such
     * as `assembly:` or `return:` is a word followed by `:`, and an identifier target is remapped
     * when CONTEXTUAL_KEYWORDS_MAP has its text. Success means the offset moved.
     */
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

    /**
     * Only `[return: ...]` is taken here; any other `[` is left for the bracket list parser.
     */
    private fun tryParseReturnAttributeOrRollback(builder: PsiBuilder): Boolean {
        if (builder.tokenType != LBRACKET) return false
        if (builder.peekToken() != RETURN_KEYWORD) return false
        return tryParseAttributeDeclarations(builder)
    }

    /**
     * Attributes are separated by commas and a trailing comma before `]` is allowed; an attribute
     * without a comma is still read, brace groups are skipped whole, and other tokens are advanced
     * past without a node. `]`, `}` and end of input end the list.
     */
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

    /**
     * `<>` with nothing inside, as in `typeof(List<>)`, becomes an empty
     * GENERIC_TYPE_ARG_LIST_ROLE.
     */
    private fun parseParameterlessGenericArgumentList(builder: PsiBuilder): Boolean {
        return builder.parse(GENERIC_TYPE_ARG_LIST_ROLE) {
            eatToken(builder)
            eatToken(builder)
        }
    }

    /**
     * Decides whether a contextual `from` starts a query. `from int x in ...` and `from x in ...`
     * always do. When a variable declaration is possible, `from x;`, `from x,` and `from x =`
     * declare a variable of type from. Outside member contexts any other `from name` counts as a
     * query, while in member contexts `from x(` and `from x{` do not. Remaining cases look ahead
     * for a type followed by an identifier or `in`.
     */
    private fun isStartOfQueryExpression(builder: PsiBuilder, mayBeVariableDeclaration: Boolean, mayBeMemberDeclaration: Boolean = false): Boolean {
        if (!builder.currentIsContextual(FROM_KEYWORD)) return false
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
            builder.scanType() && builder.tokenType.let { it == IDENTIFIER || it == IN_KEYWORD }
        }
    }

    /**
     * Walks clauses until a query terminator. from and join read an optional range-variable type
     * unless `in` is next, then the name and `in`; let reads `name =`. Other clause keywords are
     * remapped and need nothing more, and other tokens go through the expression scanner, with one
     * token eaten when nothing claims it unless it is `}`. These local functions, not the
     * same-named members, are the ones called below.
     */
    private fun scanQueryExpression(builder: PsiBuilder) {
        // the clause keyword has already been eaten when these are called
        fun scanFromClause() {
            if (builder.peekToken() != IN_KEYWORD) builder.scanType()
            tryEatToken(builder, IDENTIFIER)
            tryEatToken(builder, IN_KEYWORD)
        }
        fun scanJoinClause() {
            if (builder.peekToken() != IN_KEYWORD) builder.scanType()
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

    /**
     * For each delimiter of a chain such as `.Foo(1).Bar?[0]`: a call, generic call or static type
     * usage, or else a plain FIELD_USAGE_ROLE; then any `?` or `!` and an optional index list.
     */
    private fun scanCallChain(builder: PsiBuilder) {
        while (builder.tryEatCallChainDelimeter()) {
            if (!builder.tryParseOrRollbackMethodCallOrTypedLambdaOrStaticTypeUsage(false)) {
                builder.parse(FIELD_USAGE_ROLE) {
                    eatToken(builder)
                }
            }
            builder.tryEatAllTokens(QUEST, EXCL)
            tryParseBracketListOfStatements(builder)
        }
    }

    /**
     * Forms after `new` or `stackalloc`: `new { A = 1 }`, `new[] { 1, 2 }`, target-typed `new(1)`
     * (a type is parsed first when isImplicitObjectCreation rejects that reading), and `new
     * List<int>(n) { 1 }` with its arguments and initializer.
     */
    private fun parseNewOrStackallocExpression(builder: PsiBuilder): Boolean {
        return builder.parse(NEW_EXPRESSION) {
            if (!tryEatToken(builder, NEW_KEYWORD)) tryEatToken(builder, STACKALLOC_KEYWORD)
            when (builder.tokenType) {
                LBRACE -> { // new without type
                    tryParseAnonymousTypeInitializationBlock(builder)
                }
                LBRACKET -> { // implicitly typed array
                    builder.parseBracketListOfStatements()
                    tryParseAnonymousTypeInitializationBlock(builder)
                }
                LPARENTH -> { // implicit object creation
                    if (!isImplicitObjectCreation(builder)) tryParseType(builder)
                    builder.tryParseArgumentsParenthList()
                    tryParseAnonymousTypeInitializationBlock(builder)
                }
                else -> {
                    tryParseType(builder)
                    builder.tryParseArgumentsParenthList()
                    tryParseAnonymousTypeInitializationBlock(builder)
                }
            }
        }
    }


    /**
     * Initializer block: a BLOCK_LIST whose entries are ELEMENT_DECLARATOR nodes, each an optional
     * `Name =`, a value and one separator. The loop stops at `}`, when an entry reports failure,
     * or when loopCheck shows an entry made no progress.
     */
    private fun tryParseAnonymousTypeInitializationBlock(builder: PsiBuilder): Boolean {
        if (builder.tokenType != LBRACE) return false
        depth++
        if (tooDeep) {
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
                    builder.tryEatAnyToken(COMMA, SEMICOLON)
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

    /**
     * The keyword is eaten first, so a bare `default` without parentheses also works; inside the
     * parentheses a type or void comes first and any further tokens up to `)` are scanned as
     * statements.
     */
    private fun scanTypeOfOrDefaultOfOrSizeOf(builder: PsiBuilder) {
        eatToken(builder) // keyword
        tryParseParenthesesList(builder) {
            tryParseTypeOrVoid(builder)
            while (!builder.tokenType.isParenthesisTerminator) builder.scanNext(DeclartationScope.Statement)
        }
    }


  private fun PsiBuilder.tryParseMemberName(): Boolean =
    parse(CsNode.DECLARATION_ID_ROLE) { scanMemberName() }

  /**
   * Walks explicit interface prefixes such as `IFoo<T>.Bar`: each pass checks ahead whether the
   * next named part is the last, with no `.`, `::` or `..` after it; if so it is eaten as the
   * member name and the walk ends, otherwise an interface-name part is consumed and the walk
   * continues. A `this` is eaten with its generic list for indexer names.
   */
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
        tryScanSimpleName(this)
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
      val result: Boolean = parse(CsNode.TYPE_USAGE_ROLE) { tryScanSimpleName(this) }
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
    // Eats declaration modifiers and sorts them: any modifier in obviousDeclarationModifiers makes
    // the result ObviousModifiers, otherwise any accepted modifier gives MayBeModifiers, and none
    // gives NoModifiers. The loop stops, without eating, at the first token that is not a modifier
    // or whose lookahead rejects it.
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
        // `partial` counts before a partial type or member, before `namespace`, or before a
        // type-declaration keyword or another modifier.
        CSharpTokenType.PARTIAL_KEYWORD -> {
          val nextToken = peekToken()
          when {
            isPartialType() ||
            isPartialMember(this) -> {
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
        // `ref` counts only before `struct` or `record`, before `partial struct`, or, when reading
        // accessors, where isPossibleAccessorModifier allows it; otherwise it is left as the start
        // of a ref type or expression.
        CSharpTokenType.REF_KEYWORD -> {
          val nextToken = peekToken()
          val nextTokenText = peekTokenText()
          if (nextToken != null && nextTokenText != null) {
            when {
              nextToken.isStructOrRecordKeyword(nextTokenText) -> {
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
        // These words are also valid identifiers, so they are remapped to keywords only when the
        // lookahead decides they act as modifiers, as in `async Task M()` or `required int X;`.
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
          // Any other modifier returned by getModifier counts as a possible modifier without
          // lookahead.
          mayBeModifiersCount++
          eatToken()
          continue@try_again
        }
      }
      // Reached when a candidate failed its checks: the scan stops and that token stays in the
      // stream.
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
    // A following non-contextual modifier settles it at once. Otherwise, if no earlier check
    // decides, `async Task M()` gives true because Task scans as a type and M is a possible member
    // name, while `async = 1;` gives false because no type can be scanned after the keyword.
    if (peekToken().isNonContextualModifier()) return true

    return checkAhead {
      eatToken()
      if (!parsingStatementNotDeclaration &&
          tokenText == CSharpTokenType.PARTIAL_KEYWORD.text
      ) eatToken()
      if (!parsingStatementNotDeclaration) {
        val ctk = tokenType ?: return@checkAhead false
        // In declaration mode a type declaration, `event`, or `implicit`/`explicit operator` after
        // the keyword settles it as a modifier.
        if (ctk.isPossibleStartOfTypeDeclaration() ||
            ctk == CSharpTokenType.EVENT_KEYWORD ||
            (ctk == CSharpTokenType.EXPLICIT_KEYWORD ||
             ctk == CSharpTokenType.IMPLICIT_KEYWORD) &&
            peekToken() == CSharpTokenType.OPERATOR_KEYWORD
        ) return@checkAhead true
      }
      // Otherwise a type must follow, then a member name or a token that cannot continue an
      // expression: end of input, `}`, a predefined type, a modifier, a type declaration,
      // `namespace`, or in declaration mode `operator`.
      scanType() && (
        // isPossibleMemberName() should be checked only after scanning exactly *scanType()*
        isPossibleMemberName()

        || when (val currentTokenKind = tokenType) {
          null -> true
          CSharpTokenType.RBRACE -> true
          else -> {
            when {
              isPredefinedType(currentTokenKind) -> true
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
    // The lookahead allows chains such as `IFoo.IBar.operator int`: it scans named parts with
    // their separators, then needs `operator` with no prefix or a prefix ending in `.` or `..`,
    // followed, past checked or unchecked, by a token that is not an overloadable operator. For
    // `Foo operator +` the prefix has no separator and `+` is overloadable, so it is left for the
    // ordinary operator path.
    if (tokenType != CSharpTokenType.IMPLICIT_KEYWORD && tokenType != CSharpTokenType.EXPLICIT_KEYWORD) {
      val possibleConvertionFound = checkAhead {
        var haveExplicitInterfaceName = false
        var separatorKind: IElementType? = null
        if (tokenType == CSharpTokenType.IDENTIFIER) {
          while (true) {
            if (tokenType == CSharpTokenType.OPERATOR_KEYWORD) break
            // Each step scans one named part and succeeds when a separator follows, or when it
            // consumed tokens and no `(` follows; a following separator is eaten and kept in
            // separatorKind.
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
    // From here the declaration is consumed: the keyword, any interface prefix, `operator`,
    // checked or unchecked, the target type, the parameters and the body.
    tryEatToken(CSharpTokenType.IMPLICIT_KEYWORD)
    tryEatToken(CSharpTokenType.EXPLICIT_KEYWORD)
    scanExplicitInterfaceSpecifier()
    tryEatToken(CSharpTokenType.OPERATOR_KEYWORD)
    tryEatToken(CSharpTokenType.CHECKED_KEYWORD)
    tryEatToken(CSharpTokenType.UNCHECKED_KEYWORD)
    tryScanTypeWithModifier(this)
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


    /**
     * Finds where an operator name starts after the return type. A current operator keyword
     * succeeds at once. An identifier is only considered with modifiers or inside a type;
     * interface-name parts are then scanned while each is followed by a separator or an operator
     * keyword, and success needs at least one part ending at an operator keyword, as in `int
     * IFoo.operator +(...)`. Any other outcome rolls back to the start.
     */
    private fun scanOperatorKeyword(builder: PsiBuilder, noModifiersAndNotInType: Boolean): Boolean {
        if (isOperatorKeyword(builder.tokenType)) return true
        if (builder.tokenType != CSharpTokenType.IDENTIFIER) return false
        if (noModifiersAndNotInType) return false

        val mark = builder.mark()
        val position = builder.rawTokenIndex()
        var alreadyHasName = false

        while (true) {
            val marker = builder.mark()

            // Each step is a lookahead undone by the marker, deciding whether the next part
            // belongs to the interface name before scanExplicitInterfaceName consumes it.
            val hasInterfaceNamePart = if (isOperatorKeyword(builder.tokenType)) {
                false
            } else {
                builder.scanNamedTypePart()
                isDotOrColonColonOrDotDot(builder.tokenType)
                        || isOperatorKeyword(builder.tokenType)
            }

            marker.rollbackTo()
            if (!hasInterfaceNamePart) break
            alreadyHasName = builder.scanExplicitInterfaceName(alreadyHasName)
        }

        if (!isOperatorKeyword(builder.tokenType) || !alreadyHasName) {
            mark.rollbackTo()
            return false
        }

        mark.drop()
        return position != builder.rawTokenIndex()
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

    /**
     * Parameter list between the open and close tokens. Each parameter has attributes outside its
     * node, then modifiers, type, name, any `!` tokens and a default value, and becomes a
     * parameterType node, or LINE_STATEMENT when parameterType is null. The loop ends at the close
     * token, end of input, or a pass that made no progress.
     */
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
        // The opening token is eaten unconditionally; the check above guarantees it is the open
        // token.
        eatToken(builder)

        var lastCurrentOffset = builder.currentOffset
        while (true) {
            if (tryEatToken(builder, close) || builder.tokenType == null) break
            tryParseAttributeDeclarations(builder)
            val parameterNodeType = parameterType ?: CsNode.LINE_STATEMENT
            val position = builder.rawTokenIndex()
            val parameterMarker = builder.mark()

            // Eat parameter modifiers; `scoped` counts as a modifier unless it is the type name itself
            while (true) {
                // Modifiers that isParameterModifierExcludingScoped accepts are eaten without
                // lookahead.
                if (builder.tokenType.isParameterModifierExcludingScoped()) {
                    eatToken(builder)
                    continue
                } else if (builder.currentIsContextual(CSharpTokenType.SCOPED_KEYWORD)) {
                    val nextTokenType = builder.peekToken(1)
                    if (nextTokenType == CSharpTokenType.IDENTIFIER) {
                        // `scoped name,` or `scoped name)`: here `scoped` is the parameter type
                        val nextNextTokenType = builder.peekToken(2)
                        if (nextNextTokenType == CSharpTokenType.COMMA
                            || nextNextTokenType == CSharpTokenType.RPARENTH
                        ) break
                    } else if (nextTokenType == CSharpTokenType.DOT
                        || nextTokenType == CSharpTokenType.DOUBLE_COLON
                    ) break

                    // Any other `scoped` is remapped to its keyword, as in `scoped ref Span<int>
                    // s`.
                    tryEatRemapToken(builder, CSharpTokenType.SCOPED_KEYWORD)
                } else {
                    break
                }
            }

            tryParseType(builder)
            // Tokens between the type and the name are consumed by full scans until an identifier
            // appears or a scan makes no progress.
            while (builder.tokenType != CSharpTokenType.IDENTIFIER) {
                if (!builder.tryScanNext(DeclartationScope.Statement, true)) break
            }

            tryParseDeclarationIdRole(builder)
            while (tryEatToken(builder, CSharpTokenType.EXCL));
            // An `!=` token is accepted like `=` before a default value.
            if (builder.tryEatAnyToken(CSharpTokenType.EQ, CSharpTokenType.NE))
                scanStatement(builder, scope = DeclartationScope.Statement)

            if (position == builder.rawTokenIndex()) {
                parameterMarker.drop()
            } else {
                parameterMarker.done(parameterNodeType)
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

    /**
     * `=> expr;`: the arrow starts the statement scan, which runs to the `;`.
     */
    private fun tryScanLambdaBlock(builder: PsiBuilder): Boolean {
        if (builder.tokenType != CSharpTokenType.LAMBDA_ARROW) return false
        scanStatement(builder, scope = DeclartationScope.Body)
        return true
    }

    /**
     * Accessor block such as `{ get; private set; }`: each entry is tried as modifiers plus an
     * accessor keyword and becomes ACCESSOR_STATEMENT if that consumed tokens; otherwise the
     * attempt is rolled back and the token goes through scanNext in Body scope. depth is restored
     * on both branches.
     */
    private fun tryParsePropertiesBlock(builder: PsiBuilder): Boolean {
        return if (builder.tokenType != CSharpTokenType.LBRACE) false else {
            ++depth
            if (tooDeep) tryEatBracesList(builder).also { --depth }
            else {
                val position = builder.rawTokenIndex()
                val marker = builder.mark()
                tryEatToken(builder, CSharpTokenType.LBRACE)

                while (builder.tokenType != null && builder.tokenType != CSharpTokenType.RBRACE) {
                    val accessorMarker = builder.mark()
                    val accessorPosition = builder.rawTokenIndex()
                    val modifiersKind = builder.scanModifiers(true)
                    val isAccessorKeyword = builder.tryRemapPropertyAccessorKeyword()
                    if (modifiersKind != ModifiersKind.NoModifiers || isAccessorKeyword) {
                        scanStatement(builder, scope = DeclartationScope.Body)

                        if (accessorPosition == builder.rawTokenIndex()) {
                            accessorMarker.drop()
                        } else {
                            accessorMarker.done(CsNode.ACCESSOR_STATEMENT)
                            continue
                        }
                    } else {
                        accessorMarker.rollbackTo()
                    }

                    builder.scanNext(DeclartationScope.Body)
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

    /**
     * `where T : class?, new() where U : IFoo`: clauses repeat while another `where` follows, and
     * tokens up to a terminator are then skipped.
     */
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

    /**
     * Constraint forms: `new()`, `enum`, `class` or `struct` with an optional `?`, a function
     * pointer type, or any other type. A `delegate` that does not start a function pointer is
     * eaten alone and reports true.
     */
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

    /**
     * The name gets DECLARATION_ID_ROLE only when it consumed tokens.
     */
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

    /**
     * Dotted names with generic lists, such as `A.B<T>.C`: the loop keeps going while a `.` and an
     * identifier, or a generic list, follow; a trailing `.` without an identifier is consumed too.
     */
    private fun tryScanSimpleName(builder: PsiBuilder): Boolean {
        if (!builder.tryEatAnyToken(CSharpTokenType.IDENTIFIER)) return false
        while (tryEatToken(builder, CSharpTokenType.DOT) && tryEatToken(
                builder,
                CSharpTokenType.IDENTIFIER
            ) || tryParseGenericArgumentsList(builder)
        );
        return true
    }

    /**
     * Generic argument list `<...>`: each argument may carry parameter modifiers and is a type;
     * the list ends at `>`, at isEndOfTypeParameterList, at a missing comma, or when a pass makes
     * no progress. In `Dictionary<int, List<string>>` the inner list raises genericDepth to 2, and
     * the two `>` tokens close one list each.
     */
    private fun tryParseGenericArgumentsList(builder: PsiBuilder): Boolean {
        if (builder.tokenType != CSharpTokenType.LT) return false

        genericDepth++
        if (genericDepth > 80) {
            genericDepth--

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

  /**
   * Tells an object creation `new Foo()` from the `new` modifier on a member. `new {` or `new }`
   * is an expression; a type-declaration keyword, another modifier, or `partial` before a
   * predefined type or type declaration makes it a modifier. Then isPossibleTypedIdentifierStart
   * may decide, and otherwise a lookahead treats `new Type Name` as a member declaration.
   */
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

    val nextModifier = builder.peekModifier()
    val peek2 = builder.peekToken(2)

    if (nextModifier == PARTIAL_KEYWORD) {
      if (isPredefinedType(peek2))
        return false

      if (peek2.isPossibleStartOfTypeDeclaration())
        return false
    } else if (nextModifier != null)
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

  /**
   * Tuple type `(int a, string)`: each field is a TUPLE_FIELD_ROLE with a type and optional name.
   * A field that is not a type makes the whole scan fail; the close needs `)` or a break node at
   * end of input.
   */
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

  /**
   * Function pointer type such as `delegate* unmanaged[X]<int, void>`: after `delegate` and `*`,
   * managed and unmanaged are remapped, while another identifier is eaten as a convention only
   * when `[` or a parameter list start follows, and otherwise the scan stops there with true. The
   * bracket list becomes FUNCTION_POINTER_ARG_LIST_ROLE, and the signature is a parenthesized or
   * generic list.
   */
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

  /**
   * Order accepted: plain modifiers, then an optional `scoped` when the lookahead agrees, then
   * more plain modifiers, as in `this scoped ref Span<int> s`.
   */
  private fun scanParameterModifiers(builder: PsiBuilder, isFunctionPointerParameter: Boolean) {
    while (builder.tokenType.isParameterModifierExcludingScoped())
      builder.eatToken()

    if (builder.isPossibleScopedKeyword(isFunctionPointerParameter)) {
      builder.tryEatRemapToken(SCOPED_KEYWORD)

      while (builder.tokenType.isParameterModifierExcludingScoped())
        builder.eatToken()
    }
  }

  /**
   * After `scoped` must come ref, out or in, or a type followed by an identifier, or, for function
   * pointer parameters, by `,` or `>`. `scoped Span<byte> buf` passes; in `(scoped s)` the type s
   * is followed by `)`, so scoped stays a name.
   */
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

  /**
   * `void` alone is one token, but `void*` is a pointer type and goes through scanType for its
   * suffix.
   */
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

  /**
   * Past the depth limit the rest of the statement is eaten and that result returned; otherwise
   * the type is scanned inside TYPE_USAGE_ROLE.
   */
  private fun tryParseType(builder: PsiBuilder): Boolean {
    if (isPossibleTypeStart(builder.tokenType)) {
      depth++

      if (tooDeep) {
        val result = builder.eatToEndOfStatement()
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

  /**
   * Scans a type without its own node: an optional `ref` or `ref readonly`, then a qualified name,
   * `dynamic`, a predefined type, a tuple or a function pointer, then suffixes. A named part must
   * follow each `.`, `::` or `..`, or the scan fails.
   */
  private fun PsiBuilder.scanType(): Boolean {
    var isType = false

    if (tryEatToken(REF_KEYWORD))
      tryEatToken(READONLY_KEYWORD)

    if (eof())
      return false

    if (tokenType == IDENTIFIER || tokenType == DOUBLE_COLON) {
      if (tokenType == DOUBLE_COLON || parseDynamic() || scanNamedTypePart()) {
        while (isDotOrColonColonOrDotDot(tokenType)) {

          eatToken()

          if (!scanNamedTypePart())
            return false
        }
      } else
        return false

      isType = true
    } else if (isPredefinedType(tokenType)) {
      eatToken()
      isType = true
    } else if (tokenType == LPARENTH) {
      // `()` is never a tuple type.
      if (peekToken() == RPARENTH)
        return false

      isType = scanTupleType(this)

      if (!isType) {
        if (tokenType != LBRACE)
          return false
      }
    } else if (isFunctionPointerStart(this)) {
      isType = scanFunctionPointerType(this)
    } else
      return false

    if (eof())
      return isType

    // the last consumed token of the type, used to reject repeated suffixes
    var lastToken: IElementType? = null
    fun PsiBuilder.scanQuest(): Boolean {
      if (tokenType == QUEST && lastToken != QUEST && lastToken != ASTERISK) {
        lastToken = eatToken()
        isType = true
        return true
      }

      return false
    }

    fun PsiBuilder.scanAsterisk(): Boolean {
      if (tokenType == ASTERISK && lastToken != RBRACKET) {
        isType = true
        lastToken = eatToken()
        return true
      }

      return false
    }

    fun PsiBuilder.parseArraySpecifiers(): Boolean {
      if (tokenType == LBRACKET) {
        isType = parseBracketListOfStatements()
        lastToken = RBRACKET
        return true
      }

      return false
    }

    // Suffix loop: `?` is refused right after `?` or `*`, and `*` right after `[...]`. For
    // `int?[]*` the `?` and `[]` are taken, then `*` is refused and the scan ends with true.
    lastToken = previousToken()
    forcePsiCachesWorkaround()
    var offset = currentOffset

    do {
      val progress =
        scanQuest()
          || scanAsterisk()
          || parseArraySpecifiers()

      // Ends when no suffix matched or a matched suffix consumed nothing.
      if (!progress || offset == currentOffset)
        return isType

      offset = currentOffset
    } while (true)
  }

  /** @return true if the result must be considered as parseSuccess */
  private fun PsiBuilder.parseDynamic(): Boolean {
    // `dynamic` is a type keyword only when no `<` or separator follows; `dynamic.X` and
    // `dynamic<T>` are read as ordinary named parts.
    if (tokenType != IDENTIFIER)
      return false

    val nextTokenType = peekToken()

    if (nextTokenType == LT)
      return false

    if (isDotOrColonColonOrDotDot(nextTokenType))
      return false

    if (!currentIsContextual(DYNAMIC_KEYWORD))
      return false

    parse(CONTEXTUAL_KEYWORD_WRAPPER) { eatToken() }

    return true
  }

  /** @return true if the result must be considered as parseSuccess */
  private fun PsiBuilder.scanNamedTypePart(): Boolean {
    // `Name<T>`, or an alias before `::`, where a `global` alias goes through
    // tryParseGlobalAliasKeyword and other aliases get NAMESPACE_ALIAS_ROLE. Any identifier start
    // reports true.
    if (tokenType != IDENTIFIER)
      return false

    if (peekToken() != DOUBLE_COLON) {
      eatToken()
      tryParseGenericArgumentsList()
    } else {
      if (!tryParseGlobalAliasKeyword())
        parse(NAMESPACE_ALIAS_ROLE) { eatToken() }
    }

    return true
  }


    private fun parseQualifiedName(builder: PsiBuilder): Boolean = builder.parse(CsNode.DECLARATION_ID_ROLE) { scanQualifiedName(builder) }

    /**
     * Name parts joined by `.`, `::` or `..`; a separator followed by `this` ends the name,
     * leaving `.this` to the caller.
     */
    private fun scanQualifiedName(builder: PsiBuilder) {
        builder.scanNamedTypePart()

        // todo: why \"this\"?
        while (isDotOrColonColonOrDotDot(builder.tokenType) && builder.peekToken() != THIS_KEYWORD) {
            builder.eatToken()
            builder.scanNamedTypePart()
        }
    }

    /**
     * `_` becomes the discard keyword; any other identifier starts a qualified name.
     */
    private fun scanDesignatorName(builder: PsiBuilder): Boolean {
        if (builder.tokenType == IDENTIFIER) {
            if (!builder.tryEatRemapToken(UNDERSCORE_KEYWORD))
                scanQualifiedName(builder)
            return true
        }
        return false
    }

    private fun parseDesignatorName(builder: PsiBuilder): Boolean = builder.parse(CsNode.DECLARATION_ID_ROLE) { scanDesignatorName(builder) }

    /**
     * `partial void M()`: after partial, a type and a member name must follow.
     */
    private fun isPartialMember(builder: PsiBuilder): Boolean {
        return builder.currentIsContextual(PARTIAL_KEYWORD) && builder.checkAhead {
            builder.eatToken()

            builder.scanType()
                    && builder.isPossibleMemberName()
        }
    }

    // assuming that string has more tokens than simple string literal
    private fun parseStringExpression(builder: PsiBuilder): Boolean {
        // A STRING_EXPRESSION node is made only when a concatenation member follows the first
        // string, as in `"a" + b + $"c"`; otherwise the lambda yields null and only the inner
        // string node remains. In the loop one token before each member is eaten, then a string is
        // parsed, or a simple literal or identifier is eaten as one token.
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

    /**
     * Collects an interpolated string and its holes into one node: nestingDepth rises at each
     * start token and falls at each end token, and the loop stops after the token that brings it
     * back to zero, so a nested interpolated string inside a hole stays within the outer node.
     */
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


    /**
     * Pieces of interpolated strings get INTERPOLATED_STRING_LITERAL_EXPRESSION_PART, all other
     * strings STRING_LITERAL_EXPRESSION.
     */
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

    /**
     * Parenthesized list whose contents come from action; past the depth limit the parentheses are
     * skipped without nodes, and a missing `)` at end of input gets a break node.
     */
    private fun tryParseParenthesesList(
        builder: PsiBuilder,
        type: IElementType = CsNode.PARENT_LIST,
        action: () -> Unit
    ): Boolean {
        if (builder.tokenType != LPARENTH)
            return false

        depth++
        return if (tooDeep) {
            builder.tryEatParenthesisList().also { depth-- }
        } else {
            builder.parse(type) {
                builder.tryEatToken(LPARENTH)
                action()
                if (!builder.tryEatToken(RPARENTH))
                    addBreakNodeIfEof(builder)
            }.also { depth-- }
        }
    }

    /**
     * Brace block whose contents come from action, with the same depth guard and break-node
     * handling as the parenthesized variant.
     */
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

    /**
     * The content is any sequence of scanNext steps in the given scope; the loop ends when `}` is
     * eaten or a break node marks end of input. The `{` is eaten without a check, so callers must
     * be on it.
     */
    private fun parseBlockList(builder: PsiBuilder, scope: DeclartationScope): Boolean {
        depth++
        return if (tooDeep) {
            tryEatBracesList(builder).also { depth-- }
        } else {
            builder.parse(CsNode.BLOCK_LIST) {
                builder.eatToken() // eat '{'
                while (!addBreakNodeIfEof(builder) && !builder.tryEatToken(RBRACE))
                    builder.scanNext(scope)
            }.also { depth-- }
        }
    }

    private fun tryParseParenthesesList(builder: PsiBuilder): Boolean {
        if (builder.tokenType != LPARENTH)
            return false

        parseParenthesesList(builder)
        return true
    }

    /**
     * Contents are scanned as Statement-scope steps until a parenthesis terminator.
     */
    private fun parseParenthesesList(builder: PsiBuilder): Boolean {
        depth++
        return if (tooDeep) {
            builder.tryEatParenthesisList().also { depth-- }
        } else {
            builder.parse(CsNode.PARENT_LIST) {
                builder.eatToken() // eat '('
                while (!builder.tokenType.isParenthesisTerminator)
                    builder.scanNext(DeclartationScope.Statement)
                if (!builder.tryEatToken(RPARENTH)) {
                    addBreakNodeIfEof(builder)
                }
            }.also { depth-- }
        }
    }

    private fun tryParseBracketListOfStatements(builder: PsiBuilder): Boolean {
        if (builder.tokenType != LBRACKET)
            return false

        builder.parseBracketListOfStatements()
        return true
    }



  /** True once the nesting depth exceeds the limit; further nested parsing should bail out. */
  private val tooDeep: Boolean
    get() = depth > MAX_RECURSION_DEPTH

  /**
   * Runs [action] inside a marker of [nodeType], or [ifTooDeep] instead once the nesting depth
   * limit is exceeded. The marker is dropped and false returned if [action] consumed no tokens.
   */
  private inline fun PsiBuilder.parseWithStackGuard(
    nodeType: IElementType,
    ifTooDeep: PsiBuilder.() -> Boolean,
    action: PsiBuilder.() -> Unit,
  ): Boolean {
    depth++
    if (tooDeep) {
      val res = ifTooDeep()
      depth--
      return res
    }
    // Position and marker are taken only after the depth check, so the too-deep path never opens a
    // marker.
    val position = rawTokenIndex()
    val marker = mark()
    action()

    val success = if (position == rawTokenIndex()) {
      marker.drop()
      false
    }
    else {
      marker.done(nodeType)
      true
    }
    depth--
    return success
  }

  /** Variant of [parseWithStackGuard] that only guards the nesting depth without markers. */
  private inline fun <T> PsiBuilder.doWithStackGuard(
    ifTooDeep: PsiBuilder.() -> T,
    action: PsiBuilder.() -> T,
  ): T {
    depth++
    if (tooDeep) {
      val res = ifTooDeep()
      depth--
      return res
    }
    val res = action()
    depth--
    return res
  }

  /**
   * Pattern-only forms: `null`, property patterns `{...}`, positional patterns `(...)`, list
   * patterns `[...]`, the discard `_`, the words and, or, not and when, `Type name`, and `var
   * (...)`. Anything else returns false so the caller can try expression parts.
   */
  private fun PsiBuilder.tryScanPatternExpressionPart(): Boolean {
    when (tokenType) {
      CSharpTokenType.NULL_KEYWORD -> eatToken()
      CSharpTokenType.LBRACE -> parsePropertyPatternClause(this)
      CSharpTokenType.LPARENTH -> tryParseDeconstruction(false)
      CSharpTokenType.LBRACKET -> parseBracketPatternExpression(this)

      CSharpTokenType.IDENTIFIER -> {
        if (tryEatRemapToken(CSharpTokenType.UNDERSCORE_KEYWORD)) {
          return true
        }
        val nextToken = peekToken()
        // A combinator word is remapped only when a pattern continues after it; before a
        // terminator the word is left as a name.
        if (!nextToken.isPatternExpressionTerminator()
            && tryRemap(CSharpTokenType.AND_KEYWORD,
                        CSharpTokenType.OR_KEYWORD,
                        CSharpTokenType.NOT_KEYWORD,
                        CSharpTokenType.WHEN_KEYWORD) != null) {
          return true
        }
        return when (nextToken) {
          // Two identifiers: before a terminator, `Foo x` gets Foo parsed as a type and `var x`
          // gets var remapped, and x is then eaten. When more tokens follow the pair, only the
          // first identifier is eaten.
          CSharpTokenType.IDENTIFIER -> {
            // type is pretty much impossible to distinguish from a field name, so we just parse some of them(preferably enough to process)
            if (peekToken(2).isPatternExpressionTerminator()
                && !tryEatRemapToken(CSharpTokenType.VAR_KEYWORD)) {
              tryParseType()
            }

            tryEatToken(CSharpTokenType.IDENTIFIER)
          }
          CSharpTokenType.LPARENTH -> tryEatRemapToken(CSharpTokenType.VAR_KEYWORD)
          else -> false
        }
      }
      else -> return false
    }
    return true
  }

  /**
   * Property subpattern `A.B: pattern`: names become FIELD_USAGE_ROLE nodes joined by call-chain
   * delimiters, each optionally followed by a bracket list, and a colon ends the path. Pattern
   * parts then run to `,` or `}`.
   */
  private fun PsiBuilder.tryParsePropertyPattern(): Boolean {
    if (tokenType != CSharpTokenType.IDENTIFIER) {
      return false
    }
    while (tokenType == CSharpTokenType.IDENTIFIER) {
      parse(CsNode.FIELD_USAGE_ROLE) {
        eatToken()
      }

      tryParseBracketListOfStatements(this)

      if (!tryEatToken(CSharpTokenType.COLON) && tryEatCallChainDelimeter()) {
        continue
      }
      else {
        break
      }
    }
    while (tokenType != CSharpTokenType.COMMA && tokenType != CSharpTokenType.RBRACE && tokenType != null) {
      scanPatternExpressionPart()
    }
    return true
  }

  /**
   * Contents are scanned by statement passes that do not stop at commas, so `a, b` in `[a, b]` is
   * one pass; `]` ends the list and is eaten, while `}` ends it without being eaten.
   */
  private fun PsiBuilder.parseBracketListOfStatements(): Boolean =
    parseWithStackGuard(CsNode.BRACKET_LIST, ifTooDeep = { tryEatBracketsList() }) {
      eatToken()
      while (!addBreakNodeIfEof()) {
        if (tryEatAnyToken(CSharpTokenType.RBRACKET) || tokenType == CSharpTokenType.RBRACE) {
          break
        }

        if (!tryParseStatement(false, DeclartationScope.Statement)) {
          eatToken()
        }
      }
    }

  /**
   * Scans the tokens of one statement and returns the kind of node they form, or null if the
   * statement was parsed unambiguously or the scan stopped at a closing token or comma.
   */
  private fun PsiBuilder.tryScanStatementTokens(scope: DeclartationScope, canSkipSemicolon: Boolean, returnOnComma: Boolean): CsStatementNode? {
    forcePsiCachesWorkaround()

    // An unambiguous statement builds its own node, so null is returned after eating an optional
    // `;`.
    if (tryParseUnambiguousStatement(scope)) {
      if (canSkipSemicolon) {
        tryEatToken(CSharpTokenType.SEMICOLON)
      }
      return null
    }

    // SomeAttribute] int a; is ambiguous so lowering its priority
    var initialCall = true
    // Each outer pass scans parts until a decision is made or one lone token is eaten. If none of
    // the tokens in `a = b + c;` is claimed by a part, each is eaten in turn and the final `;`
    // gives LINE_STATEMENT.
    while (true) {
      var hasUndoneLBrace = tokenType == CSharpTokenType.LBRACE
      while (true) {
        // Only the very first attempt skips tryParseUnambiguousStatement, since that was already
        // tried above.
        val scannedUnambiguousPart =
          if (initialCall) {
            initialCall = false
            tryScanUnambiguousExpressionPart()
          }
          else {
            tryParseUnambiguousStatement(scope) || tryScanUnambiguousExpressionPart()
          }

        if (scannedUnambiguousPart) {
          // A part that ended at `}`, or that followed an opening `{`, gives GENERAL_KOPS_ELEMENT
          // unless a `.` continues the expression; a `;` after it is eaten when allowed.
          if (tokenType != CSharpTokenType.DOT && (hasUndoneLBrace || previousToken() == CSharpTokenType.RBRACE)) {
            if (canSkipSemicolon) {
              tryEatToken(CSharpTokenType.SEMICOLON)
            }
            return CsNode.GENERAL_KOPS_ELEMENT
          }
          if (previousToken() == CSharpTokenType.SEMICOLON) {
            return CsNode.LINE_STATEMENT
          }
          val currentToken = tokenType
          // A `{` after a part belongs to this statement; the next part will consume it.
          if (currentToken == CSharpTokenType.LBRACE) {
            hasUndoneLBrace = true
            continue
          }
          // Any token other than `;`, `)`, `]`, `}` or a stopping comma lets scanning continue
          // with the next part.
          if (currentToken != CSharpTokenType.SEMICOLON
              && currentToken != CSharpTokenType.RPARENTH
              && currentToken != CSharpTokenType.RBRACKET
              && currentToken != CSharpTokenType.RBRACE
              && (currentToken != CSharpTokenType.COMMA || !returnOnComma)) {
            continue
          }
        }

        // `;` ends the statement and is eaten when allowed, giving GENERAL_KOPS_ELEMENT after a
        // brace and LINE_STATEMENT otherwise.
        if (tokenType == CSharpTokenType.SEMICOLON) {
          if (canSkipSemicolon) {
            eatToken() //currentToken is ';'
          }
          return if (hasUndoneLBrace) CsNode.GENERAL_KOPS_ELEMENT
          else CsNode.LINE_STATEMENT
        }
        if (hasUndoneLBrace) {
          return CsNode.GENERAL_KOPS_ELEMENT
        }
        when (tokenType) {
          // `)` and `]` return null and stay for the enclosing list, as does a comma when
          // returnOnComma is set; `}` ends a LINE_STATEMENT without being eaten; end of input adds
          // a break node.
          CSharpTokenType.RPARENTH, CSharpTokenType.RBRACKET -> return null
          CSharpTokenType.COMMA -> if (returnOnComma) return null
          CSharpTokenType.RBRACE -> return CsNode.LINE_STATEMENT
          null -> {
            addBreakNodeIfEof()
            return CsNode.LINE_STATEMENT
          }
        }
        // No part matched and no closer was found: one token is eaten and the outer loop restarts,
        // recomputing hasUndoneLBrace for the new current token.
        eatToken()
        break
      }
    }
  }

  /**
   * Skips a case label up to `:`, stopping also at `}` or end of input. From the second token on,
   * `when` is remapped to its keyword. An identifier just before `:` is eaten alone, after which
   * the loop stops at that colon; a stray switch label start is eaten as one token, and other
   * tokens go through the statement and expression scanners.
   */
  private fun PsiBuilder.eatUntilColon() {
    var iterations = 0
    while (tokenType != null && tokenType != CSharpTokenType.COLON && tokenType != CSharpTokenType.RBRACE) {
      if (iterations > 0 && tryEatRemapToken(CSharpTokenType.WHEN_KEYWORD)) {
        continue
      }

      if (tokenType == CSharpTokenType.IDENTIFIER && nextIs(CSharpTokenType.COLON)) {
        eatToken()
      }
      else if (isSwitchBranchStarts()) {
        eatToken()
      }
      else if (tryParseUnambiguousStatement(DeclartationScope.Statement)
          || tryScanUnambiguousExpressionPart()) {
        //handled
      }
      else {
        eatToken()
      }
      ++iterations
    }
  }

  /**
   * `: Base(args), IFoo, IBar<T>`: the first entry may have a parenthesized list, parsed with
   * LINE_STATEMENT entries; later entries are commas and types until `{`, `;`, a where clause, or
   * a token that is neither.
   */
  private fun PsiBuilder.scanBaseList() {
    if (!tryEatToken(CSharpTokenType.COLON)) return
    tryScanTypeWithModifier(this)
    tryParseParenthesizedParameterList(CsNode.LINE_STATEMENT)

    while (true) {
      if (tokenType == CSharpTokenType.LBRACE) break
      if (tokenType == CSharpTokenType.SEMICOLON) break
      if (isCurrentTokenWhereOfConstraintClause(this)) break
      if (!tryEatToken(CSharpTokenType.COMMA)) {
        if (!tryScanTypeWithModifier(this)) {
          break
        }
      }
    }
  }

  /**
   * `var` followed by `.`, `[`, an operator, or a `(` that is not a deconstruction assignment is
   * an ordinary name. Otherwise `var` is remapped and a deconstruction or a name follows.
   */
  private fun PsiBuilder.tryScanAnonymousVarDefinitionOrRollback(): Boolean {
    // false-positive check
    val type = peekToken()
    if (type == CSharpTokenType.DOT
        || type == CSharpTokenType.LBRACKET
        || CSharpTokenType.OPERATORS.contains(type)) {
      return false
    }
    if ((type == CSharpTokenType.LPARENTH) && getParenthesisKind(1) != AfterRParenthResult.DeconstructionAssignment) {
      return false
    }
    return if (tryEatRemapToken(CSharpTokenType.VAR_KEYWORD)) {
      if (!tryParseDeconstruction(true)) {
        tryParseDeclarationIdRole()
      }
      true
    }
    else {
      false
    }
  }

  /**
   * from clause: an optional type unless `in` is next, then `in`.
   */
  private fun PsiBuilder.scanFromClause() {
    forcePsiCachesWorkaround()
    if (peekToken() != CSharpTokenType.IN_KEYWORD) {
      tryParseType()
    }
    tryEatToken(CSharpTokenType.IN_KEYWORD)
  }

  /**
   * Like the from clause above, but the range variable name between the optional type and `in` is
   * eaten too.
   */
  private fun PsiBuilder.scanJoinClause() {
    if (peekToken() != CSharpTokenType.IN_KEYWORD) {
      tryParseType()
    }
    tryEatToken(CSharpTokenType.IDENTIFIER)
    tryEatToken(CSharpTokenType.IN_KEYWORD)
  }

  /**
   * `let name =`: the value after `=` is left for the caller.
   */
  private fun PsiBuilder.scanLetClause() {
    tryEatToken(CSharpTokenType.IDENTIFIER)
    tryEatToken(CSharpTokenType.EQ)
  }

  /**
   * true when the next named part is followed by `.`, `::` or `..`, or consumed tokens and is not
   * followed by `(`, as for `IFoo` in `IFoo.Method`; `operator` and end of input never belong to
   * the name.
   */
  private fun PsiBuilder.isPartOfInterfaceName(): Boolean {
    if (tokenType == CSharpTokenType.OPERATOR_KEYWORD || tokenType == null) {
      return false
    }
    // look ahead and roll back afterwards
    val currentPoint = mark()

    val offset = currentOffset

    scanNamedTypePart()

    val wasAdvanced = currentOffset > offset
    val isPartOfName = isDotOrColonColonOrDotDot(tokenType)
        || wasAdvanced && tokenType != CSharpTokenType.LPARENTH

    // The marker rollback undoes the lookahead, so this check consumes nothing.
    currentPoint.rollbackTo()
    return isPartOfName
  }
}

/**
 * Compared with `>`, so the 201st nested level is the first to be skipped without nodes.
 */
private const val MAX_RECURSION_DEPTH: Int = 200
