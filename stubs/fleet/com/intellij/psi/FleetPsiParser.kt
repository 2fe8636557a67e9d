// Stand-in for the editor host's unpublished platform API: only what this plug-in calls.
package fleet.com.intellij.psi

import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.psi.tree.TokenSet

interface FleetPsiParser {
  val lexer: Lexer
  val whitespaces: TokenSet
  val comments: TokenSet

  fun parse(builder: PsiBuilder)
}
