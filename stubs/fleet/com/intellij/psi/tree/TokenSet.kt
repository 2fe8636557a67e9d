// Stand-in for the editor host's unpublished platform API: only what this plug-in calls.
package fleet.com.intellij.psi.tree

class TokenSet private constructor(private val set: Set<IElementType>) {
  val types: Array<IElementType>
    get() = set.toTypedArray()

  operator fun contains(type: IElementType?): Boolean = type in set

  companion object {
    @JvmStatic
    fun create(vararg types: IElementType): TokenSet = TokenSet(linkedSetOf(*types))

    @JvmStatic
    fun orSet(vararg sets: TokenSet): TokenSet = TokenSet(sets.flatMapTo(linkedSetOf()) { it.set })
  }
}
