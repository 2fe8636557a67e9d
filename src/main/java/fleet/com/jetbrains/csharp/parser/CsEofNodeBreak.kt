/*
 * Plain element type cs:node-eof-break that sits outside CSharpElementType, so it has no text
 * property.
 */
package fleet.com.jetbrains.csharp.parser

import fleet.com.jetbrains.csharp.CSharpLanguage
import fleet.com.intellij.psi.tree.IElementType

class CsEofNodeBreak : IElementType("cs:node-eof-break", CSharpLanguage)
