/*
 * Connects the C# lexer and parser to the FleetPsiParser contract. It supplies a lexer and the
 * token sets counted as whitespace and comments, and parse fills the builder's tree with
 * CsNode.FILE as the root.
 */
package fleet.com.jetbrains.csharp

import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.csharp.lexer.CSharpLexer
import fleet.com.jetbrains.csharp.parser.CSharpParser
import fleet.com.jetbrains.csharp.parser.CSharpTokenType
import fleet.com.jetbrains.csharp.parser.CsNode

class CSharpFleetParser : FleetPsiParser {
  override val lexer: Lexer = CSharpLexer()
  override val whitespaces: TokenSet = CSharpTokenType.WHITESPACES
  override val comments: TokenSet = CSharpTokenType.COMMENTS

  override fun parse(builder: PsiBuilder) {
    // A new CSharpParser is made on each call, so no parser object is reused between parses.
    CSharpParser().parseLight(CsNode.FILE, builder)
  }
}
