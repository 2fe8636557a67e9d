/*
 * Separate language object named CSharp; the element types in this package import the other C#
 * language object instead.
 */
package fleet.com.jetbrains.csharp.parser

import fleet.com.intellij.lang.Language

object CSharpLanguage: Language("CSharp") {
  override val isCaseSensitive: Boolean
    get() = true

}
