package fleet.com.jetbrains.csharp.lexer

import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.csharp.parser.CSharpTokenType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** In the texts below a backquote stands for a double quote, so that raw strings fit into Kotlin strings. */
class CSharpLexerTest {

  /** Lexes text[start, end) and checks that the tokens are non-empty and cover exactly that range. */
  private fun lex(text: String, start: Int = 0, end: Int = text.length, lexer: CSharpLexer = CSharpLexer()): List<Pair<IElementType, String>> {
    lexer.start(text, start, end, 0)
    val tokens = ArrayList<Pair<IElementType, String>>()
    var offset = start
    while (true) {
      val type = lexer.tokenType ?: break
      assertEquals(offset, lexer.tokenStart, "tokens are contiguous")
      assertTrue(lexer.tokenEnd > offset, "tokens are not empty")
      tokens.add(type to text.substring(offset, lexer.tokenEnd))
      offset = lexer.tokenEnd
      lexer.advance()
    }
    assertEquals(end, offset, "tokens end at the end of the range")
    return tokens
  }

  private fun show(tokens: List<Pair<IElementType, String>>, blanks: Boolean) = tokens
    .filter { blanks || it.first != TokenType.WHITE_SPACE }
    .joinToString(" ") { "${it.first}(${it.second.replace("\n", "\\n")})" }

  private fun check(expected: String, text: String, blanks: Boolean = false, lexer: CSharpLexer = CSharpLexer()) {
    fun q(s: String) = s.replace('`', '"')
    assertEquals(q(expected), show(lex(q(text), lexer = lexer), blanks))
  }

  @Test
  fun code() {
    check("IDENTIFIER(a) WHITE_SPACE(\t ) IDENTIFIER(b) WHITE_SPACE( ) END_OF_LINE_COMMENT(/// c) NEW_LINE(\\n) " +
      "C_STYLE_COMMENT(/* d\\n*/) INTEGER_LITERAL(1)", "a\t b /// c\n/* d\n*/1", blanks = true)
    check("IF_KEYWORD(if) LPARENTH(() IDENTIFIER(x) GE(>=) INTEGER_LITERAL(1_000UL) RPARENTH()) IDENTIFIER(y) " +
      "DOUBLE_QUEST_EQ(??=) FLOAT_LITERAL(.5e-3m) SEMICOLON(;) IDENTIFIER(List) LT(<) IDENTIFIER(List) LT(<) " +
      "INT_KEYWORD(int) GT(>) GT(>) IDENTIFIER(z) GT(>) GE(>=) INTEGER_LITERAL(0x1F) LTLTEQ(<<=) INTEGER_LITERAL(0b1_0) " +
      "MINUS(-) INTEGER_LITERAL(1) DOTDOT(..) INTEGER_LITERAL(2) LAMBDA_ARROW(=>) IDENTIFIER(a) ARROW(->) IDENTIFIER(b) " +
      "DOUBLE_COLON(::) IDENTIFIER(c) CHARACTER_LITERAL('q') CHARACTER_LITERAL('\\'') IDENTIFIER(@class) IDENTIFIER(var) " +
      "IDENTIFIER(é) IDENTIFIER(\\u0061b) BAD_CHARACTER($) BAD_CHARACTER(#)",
      "if (x >= 1_000UL) y ??= .5e-3m; List<List<int>> z >>= 0x1F <<= 0b1_0 - 1..2 => a->b::c 'q' '\\'' @class var é \\u0061b $ #")
  }

  @Test
  fun strings() {
    check("STRING_LITERAL_REGULAR(`a\\`b`) STRING_LITERAL_VERBATIM(@`x``\\ny`) INTERPOLATED_STRING_REGULAR_START(\$`t{) " +
      "IDENTIFIER(a) INTERPOLATED_STRING_REGULAR_MIDDLE(}m{) IDENTIFIER(b) INTERPOLATED_FORMAT_SPECIFIER_REGULAR(:F2) " +
      "INTERPOLATED_STRING_REGULAR_END(}e`) INTERPOLATED_STRING_VERBATIM(\$@`v`) SINGLE_LINE_RAW_STRING_LITERAL(```r`s```) " +
      "INTERPOLATED_STRING_RAW_SINGLE_LINE_START(\$```) INTERPOLATED_STRING_RAW_TEXT(q) INTERPOLATED_STRING_RAW_INSERT_START({) " +
      "IDENTIFIER(x) INTERPOLATED_STRING_RAW_INSERT_END(}) INTERPOLATED_STRING_RAW_END(```)",
      "`a\\`b` @`x``\ny` \$`t{a}m{b:F2}e` \$@`v` ```r`s``` \$```q{x}```")
  }

  @Test
  fun preprocessorLines() {
    check("PP_SHARP(#) PP_DEFINE_DECLARATION(define) PP_CONDITIONAL_SYMBOL(A) NEW_LINE(\\n) PP_SHARP(#) PP_IF_SECTION(if) " +
      "PP_CONDITIONAL_SYMBOL(A) PP_AND(&&) PP_NOT(!) PP_LPAR(() PP_CONDITIONAL_SYMBOL(B) PP_OR(||) PP_FALSE(false) PP_RPAR()) " +
      "END_OF_LINE_COMMENT(// c) NEW_LINE(\\n) IDENTIFIER(x) NEW_LINE(\\n) PP_SHARP(#) PP_ELIF_SECTION(elif) PP_TRUE(true) " +
      "PP_SKIPPED_LINE(\\ny) NEW_LINE(\\n) PP_SHARP(#) PP_ELSE_SECTION(else) PP_SKIPPED_LINE(\\nz) " +
      "NEW_LINE(\\n) PP_SHARP(#) PP_ENDIF(endif) NEW_LINE(\\n) PP_SHARP(#) PP_START_REGION(region) PP_MESSAGE(R // 1) " +
      "NEW_LINE(\\n) PP_SHARP(#) PP_WARNING_DIAGNOSTIC(warning) PP_MESSAGE(w) NEW_LINE(\\n) PP_SHARP(#) PP_LINE(line) " +
      "PP_DEC_DIGITS(5) PP_FILENAME(`f.cs`) NEW_LINE(\\n) PP_SHARP(#) PP_LINE(line) PP_HIDDEN(hidden) NEW_LINE(\\n) " +
      "PP_SHARP(#) PP_PRAGMA(pragma) PP_WARNING_DIAGNOSTIC(warning) PP_NULLABLE_DISABLE(disable) " +
      "PP_CONDITIONAL_SYMBOL(CS1) PP_COMMA(,) PP_DEC_DIGITS(2) NEW_LINE(\\n) PP_SHARP(#) PP_NULLABLE(nullable) " +
      "PP_NULLABLE_RESTORE(restore) PP_NULLABLE_ANNOTATIONS(annotations) NEW_LINE(\\n) PP_SHARP(#) PP_BAD_DIRECTIVE(foo) " +
      "PP_BAD_CHARACTER(?)",
      "#define A\n#if A && !(B || false) // c\nx\n#elif true\ny\n#else\nz\n#endif\n #region R // 1\n#warning w\n" +
        "#line 5 `f.cs`\n#line hidden\n#pragma warning disable CS1, 2\n#nullable restore annotations\n# foo ?")
  }

  @Test
  fun keywordLookup() {
    assertSame(CSharpTokenType.CLASS_KEYWORD, CSharpKeywordsMap.findKeyword("xclassy", 1, 6))
    assertNull(CSharpKeywordsMap.findKeyword("classy", 0, 6))
    assertNull(CSharpKeywordsMap.findKeyword("var", 0, 3))
    check("IDENTIFIER(record) IDENTIFIER(await) IDENTIFIER(_) NAMESPACE_KEYWORD(namespace)", "record await _ namespace")
  }

  @Test
  fun holesNestAndFormatOnlyAtTheirTopLevel() {
    check("INTERPOLATED_STRING_REGULAR_START(\$`{) INTERPOLATED_STRING_REGULAR_START(\$`{) IDENTIFIER(x) " +
      "INTERPOLATED_STRING_REGULAR_END(}`) INTERPOLATED_STRING_REGULAR_MIDDLE(}{) NEW_KEYWORD(new) LBRACKET([) RBRACKET(]) " +
      "LBRACE({) INTEGER_LITERAL(1) RBRACE(}) INTERPOLATED_STRING_REGULAR_MIDDLE(}{) LPARENTH(() IDENTIFIER(a) QUEST(?) " +
      "IDENTIFIER(b) COLON(:) IDENTIFIER(c) RPARENTH()) INTERPOLATED_FORMAT_SPECIFIER_REGULAR(:N) " +
      "INTERPOLATED_STRING_REGULAR_MIDDLE(}{) IDENTIFIER(f) LPARENTH(() IDENTIFIER(a) COLON(:) INTEGER_LITERAL(1) " +
      "RPARENTH()) INTERPOLATED_STRING_REGULAR_END(}{{}}`) INTERPOLATED_STRING_VERBATIM_START(@\$`{) IDENTIFIER(y) " +
      "INTERPOLATED_FORMAT_SPECIFIER_VERBATIM(:d``) INTERPOLATED_STRING_VERBATIM_END(}\\n}`)",
      "\$`{\$`{x}`}{new[] {1}}{(a ? b : c):N}{f(a: 1)}{{}}` @\$`{y:d``}\n}`")
  }

  @Test
  fun rawStringsCloseOnTheirQuoteCountAndOpenHolesOnTheirDollarCount() {
    check("SINGLE_LINE_RAW_STRING_LITERAL(````a```b````) MULTI_LINE_RAW_STRING_LITERAL(```\\n  x``\\n  ```) " +
      "INTERPOLATED_STRING_RAW_SINGLE_LINE_START(\$\$```) INTERPOLATED_STRING_RAW_TEXT({x}{) " +
      "INTERPOLATED_STRING_RAW_INSERT_START({{) IDENTIFIER(y) INTERPOLATED_FORMAT_SPECIFIER_RAW(:N) " +
      "INTERPOLATED_STRING_RAW_INSERT_END(}}) INTERPOLATED_STRING_RAW_TEXT(}) INTERPOLATED_STRING_RAW_END(```) " +
      "INTERPOLATED_STRING_RAW_MULTI_LINE_START(\$```) INTERPOLATED_STRING_RAW_TEXT(\\n`) " +
      "INTERPOLATED_STRING_RAW_INSERT_START({) IDENTIFIER(z) INTERPOLATED_STRING_RAW_INSERT_END(}) " +
      "INTERPOLATED_STRING_RAW_TEXT(\\n) INTERPOLATED_STRING_RAW_END(```)",
      "````a```b```` ```\n  x``\n  ``` \$\$```{x}{{{y:N}}}``` \$```\n`{z}\n```")
  }

  @Test
  fun skippedBranchesCountNestedIfs() {
    check("PP_SHARP(#) PP_DEFINE_DECLARATION(define) PP_CONDITIONAL_SYMBOL(A) NEW_LINE(\\n) PP_SHARP(#) " +
      "PP_UNDEF_DECLARATION(undef) PP_CONDITIONAL_SYMBOL(A) NEW_LINE(\\n) PP_SHARP(#) PP_IF_SECTION(if) " +
      "PP_CONDITIONAL_SYMBOL(A) PP_SKIPPED_LINE(\\n  #if true) PP_SKIPPED_LINE(\\na) PP_SKIPPED_LINE(\\n) " +
      "PP_SKIPPED_LINE(\\n  #endif) NEW_LINE(\r\\n) PP_SHARP(#) PP_ELIF_SECTION(elif) PP_CONDITIONAL_SYMBOL(B) PP_OR(||) " +
      "PP_LPAR(() PP_TRUE(true) PP_EQU(==) PP_NOT(!) PP_FALSE(false) PP_RPAR()) NEW_LINE(\\n) IDENTIFIER(b) NEW_LINE(\\n) " +
      "PP_SHARP(#) PP_ELSE_SECTION(else) PP_SKIPPED_LINE(\r\\nc) NEW_LINE(\\n) PP_SHARP(#) PP_ENDIF(endif)",
      "#define A\n#undef A\n#if A\n  #if true\na\n\n  #endif\r\n  #elif B || (true == !false)\nb\n#else\r\nc\n#endif")
  }

  @Test
  fun unclosedCommentsAndStringsEndAtTheirLimit() {
    check("STRING_LITERAL_REGULAR(`ab) NEW_LINE(\\n) INTERPOLATED_STRING_REGULAR_START(\$`c{) IDENTIFIER(x) " +
      "INTERPOLATED_STRING_REGULAR_END(}d) NEW_LINE(\\n) CHARACTER_LITERAL('e) NEW_LINE(\\n) " +
      "SINGLE_LINE_RAW_STRING_LITERAL(```f) NEW_LINE(\\n) INTERPOLATED_STRING_RAW_SINGLE_LINE_START(\$```) " +
      "INTERPOLATED_STRING_RAW_TEXT(g) NEW_LINE(\\n) IDENTIFIER(h) C_STYLE_COMMENT(/* i `j)",
      "`ab\n\$`c{x}d\n'e\n```f\n\$```g\nh /* i `j")
    check("STRING_LITERAL_VERBATIM(@`a\\n``b */)", "@`a\n``b */")
  }

  @Test
  fun startForgetsTheStringsAndSymbolsOfTheLastText() {
    val lexer = CSharpLexer()
    check("PP_SHARP(#) PP_DEFINE_DECLARATION(define) PP_CONDITIONAL_SYMBOL(A) NEW_LINE(\\n) " +
      "INTERPOLATED_STRING_REGULAR_START(\$`{)", "#define A\n\$`{", lexer = lexer)
    check("PP_SHARP(#) PP_IF_SECTION(if) PP_CONDITIONAL_SYMBOL(A) PP_SKIPPED_LINE(\\nx) NEW_LINE(\\n) " +
      "PP_SHARP(#) PP_ENDIF(endif) NEW_LINE(\\n) RBRACE(}) COLON(:)", "#if A\nx\n#endif\n}:", lexer = lexer)
  }

  @Test
  fun tokensGiveBackAMixedSampleLexedInsideALargerBuffer() {
    val sample = """
      |#nullable enable
      |using System;
      |namespace N;
      |/// <summary>doc</summary>
      |public record R<T>(int A) where T : class {
      |#region Members
      |  private static readonly Dictionary<string, List<int>> map = new() { ["a"] = [1, 2] };
      |  public string S => ${'$'}"{A,5:D3} {(A > 0 ? "+" : "-")} {map["a"][0..^1]}";
      |  public string Raw = ${'$'}${'$'}""${'"'}
      |      {{{A}}} "quoted" }
      |      ""${'"'};
      |#if DEBUG // debug only
      |  void Log(object o) => Console.WriteLine(@${'$'}"{o}""!""${'"'});
      |#endif
      |  ~R() { var x = 0b1010 | 0xFF_FFu >> 2; x ??= 1e10; /* done */ }
      |#endregion
      |}
      |""".trimMargin()
    val text = "//$sample\n/*"
    val tokens = lex(text, 2, 2 + sample.length)
    assertEquals(sample, tokens.joinToString("") { it.second })
    val bad = setOf(TokenType.BAD_CHARACTER, CSharpTokenType.PP_BAD_CHARACTER, CSharpTokenType.PP_BAD_DIRECTIVE)
    assertEquals(emptyList<Pair<IElementType, String>>(), tokens.filter { it.first in bad })
    assertTrue(tokens.any { it.first == CSharpTokenType.PP_SKIPPED_LINE })
  }
}
