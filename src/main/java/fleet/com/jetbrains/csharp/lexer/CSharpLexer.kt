/*
 * Wraps the generated flex lexer and puts it in the CODE state on every start, replacing any state
 * set from initialState.
 */
package fleet.com.jetbrains.csharp.lexer

import fleet.com.intellij.lexer.FlexAdapter

class CSharpLexer : FlexAdapter(__CSharpLexer()) {

  override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
    super.start(buffer, startOffset, endOffset, initialState)
    flex.yybegin(_CSharpLexer.CODE)
  }
}
