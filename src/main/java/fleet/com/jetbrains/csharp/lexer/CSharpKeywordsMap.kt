/*
 * Maps keyword text to its token type. The map is filled once at object initialisation from
 * CSharpTokenType.KEYWORDS, and findKeyword looks up a slice of a buffer in it.
 */
package fleet.com.jetbrains.csharp.lexer

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.util.containers.CollectionFactory
import fleet.com.jetbrains.csharp.parser.CSharpKeywordTokenNodeType
import fleet.com.jetbrains.csharp.parser.CSharpTokenType

object CSharpKeywordsMap {
  private val ourKeywordMap: MutableMap<CharSequence, IElementType> = CollectionFactory.createCharSequenceMap(true)

  init {
    for (type in CSharpTokenType.KEYWORDS.types) {
      // Types in KEYWORDS of any other class are skipped, so findKeyword can never return them; if
      // two types share text, the later one wins.
      if (type is CSharpKeywordTokenNodeType) {
        ourKeywordMap[type.text] = type
      }
    }
  }

  @JvmStatic
  fun findKeyword(buffer: CharSequence, start: Int, end: Int): IElementType? {
    // end is exclusive, and the lookup returns null when the slice is not a keyword.
    val seq = buffer.subSequence(start, end)
    return ourKeywordMap[seq]
  }
}
