/*
 * File-level element type for C#. Its own parse method always throws, so no parsing can be done
 * through it.
 */
package fleet.com.jetbrains.csharp.parser

import fleet.com.jetbrains.csharp.CSharpLanguage
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.psi.tree.IFileElementType

class CSharpFileElementType :
  IFileElementType("CSharpFile", CSharpLanguage) {

  fun parse(builder: PsiBuilder) {
    throw UnsupportedOperationException()
  }
}
