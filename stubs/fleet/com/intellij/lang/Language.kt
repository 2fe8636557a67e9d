// Stand-in for the editor host's unpublished platform API: only what this plug-in calls.
package fleet.com.intellij.lang

open class Language(val baseLanguage: Language?, val id: String, vararg val mimeTypes: String) {
  constructor(id: String) : this(null, id)

  open val isCaseSensitive: Boolean
    get() = false

  override fun toString(): String = "Language: $id"
}
