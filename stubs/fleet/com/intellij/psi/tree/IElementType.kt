// Stand-in for the editor host's unpublished platform API: only what this plug-in calls.
package fleet.com.intellij.psi.tree

import fleet.com.intellij.lang.Language

open class IElementType(val debugName: String, val language: Language?) {
  override fun toString(): String = debugName
}

open class IFileElementType(debugName: String, language: Language?) : IElementType(debugName, language)
