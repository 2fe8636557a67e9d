/*
 * Singleton C# language object with case-sensitive identifiers and a MIME-type constant.
 */
package fleet.com.jetbrains.csharp

import fleet.com.intellij.lang.Language

object CSharpLanguage : Language(null, "C#", "c#") {

  @JvmStatic
  val CSHARP_MIME_TYPE = "c#"

  override val isCaseSensitive: Boolean
    get() = true
}
