/*
 * Extends the generated lexer with extra checks. Each advance tries number-sign handling, then
 * comment-after-directive handling, then identifier handling, and only uses the generated rules
 * when all three return null.
 */
package fleet.com.jetbrains.csharp.lexer

import fleet.com.intellij.psi.tree.IElementType

internal class __CSharpLexer : _CSharpLexer(null) {

  override fun reset(buffer: CharSequence?, start: Int, end: Int, initialState: Int) {
    super.reset(buffer, start, end, initialState)
    // The stack is cleared after reset so that no nesting left from an earlier buffer carries over
    // into a new run.
    super.clearStack()
  }

  override fun advance(): IElementType? {
    var tokenType = tryHandleNumberSign()
    if (tokenType == null) {
      tokenType = tryHandleCommentAfterDirective()
      if (tokenType == null) {
        tokenType = tryHandleIdentifier()
        if (tokenType == null) {
          tokenType = super.advance()
        }
      }
    }
    return tokenType
  }
}
