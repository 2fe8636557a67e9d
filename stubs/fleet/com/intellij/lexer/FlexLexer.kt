// Stand-in for the editor host's unpublished platform API: only what this plug-in calls.
package fleet.com.intellij.lexer

import fleet.com.intellij.psi.tree.IElementType

/** A lexer that JFlex generates. */
interface FlexLexer {
  fun yybegin(state: Int)
  fun reset(buffer: CharSequence?, start: Int, end: Int, initialState: Int)
  fun getTokenStart(): Int
  fun getTokenEnd(): Int

  @Throws(java.io.IOException::class)
  fun advance(): IElementType?
}
