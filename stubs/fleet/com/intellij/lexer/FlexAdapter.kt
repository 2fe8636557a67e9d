// Stand-in for the editor host's unpublished platform API: only what this plug-in calls.
package fleet.com.intellij.lexer

import fleet.com.intellij.psi.tree.IElementType

/** Drives a [FlexLexer] over a text; the first token is read only when it is asked for. */
open class FlexAdapter(val flex: FlexLexer) : Lexer {
  private var type: IElementType? = null
  private var read = false

  override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
    flex.reset(buffer, startOffset, endOffset, initialState)
    read = false
  }

  override val tokenType: IElementType?
    get() {
      if (!read) {
        type = flex.advance()
        read = true
      }
      return type
    }

  override val tokenStart: Int
    get() {
      tokenType
      return flex.getTokenStart()
    }

  override val tokenEnd: Int
    get() {
      tokenType
      return flex.getTokenEnd()
    }

  override fun advance() {
    tokenType
    read = false
  }
}
