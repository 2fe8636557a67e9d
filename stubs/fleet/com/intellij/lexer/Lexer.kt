// Stand-in for the editor host's unpublished platform API: only what this plug-in calls.
package fleet.com.intellij.lexer

import fleet.com.intellij.psi.tree.IElementType

interface Lexer {
  fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int)

  /** The current token's type, null at the end of the text. */
  val tokenType: IElementType?
  val tokenStart: Int
  val tokenEnd: Int

  fun advance()
}
