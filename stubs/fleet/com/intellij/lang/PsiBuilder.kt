// Stand-in for the editor host's unpublished platform API: only what this plug-in calls.
package fleet.com.intellij.lang

import fleet.com.intellij.psi.tree.IElementType

interface PsiBuilder {
  /** The current token outside whitespace and comments, null at the end. */
  val tokenType: IElementType?
  val tokenText: String?
  /** The start of the current token; the text's length at the end. */
  val currentOffset: Int
  val treeBuilt: ASTNode

  fun advanceLexer()
  fun eof(): Boolean
  fun rawTokenIndex(): Int
  /** The type of the token [steps] raw tokens away from the current one, null outside the text. */
  fun rawLookup(steps: Int): IElementType?
  fun remapCurrentToken(type: IElementType)
  fun isWhitespaceOrComment(type: IElementType): Boolean
  fun mark(): Marker

  interface Marker {
    fun done(type: IElementType)
    fun drop()
    fun rollbackTo()
  }
}
