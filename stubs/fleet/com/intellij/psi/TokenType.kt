// Stand-in for the editor host's unpublished platform API: only what this plug-in calls.
package fleet.com.intellij.psi

import fleet.com.intellij.psi.tree.IElementType

interface TokenType {
  companion object {
    @JvmField val WHITE_SPACE = IElementType("WHITE_SPACE", null)
    @JvmField val BAD_CHARACTER = IElementType("BAD_CHARACTER", null)
  }
}
