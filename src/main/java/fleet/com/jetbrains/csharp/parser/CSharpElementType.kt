/*
 * Base class for C# tree element types; text defaults to the debug name when it is not given.
 */
package fleet.com.jetbrains.csharp.parser

import fleet.com.jetbrains.csharp.CSharpLanguage
import fleet.com.intellij.psi.tree.IElementType

open class CSharpElementType(debugName: String, val text: String = debugName) : IElementType(debugName, CSharpLanguage)
