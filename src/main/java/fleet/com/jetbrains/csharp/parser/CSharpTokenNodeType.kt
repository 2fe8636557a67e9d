/*
 * Base token type; @JvmOverloads lets Java callers leave out text, which then defaults to
 * debugName.
 */
package fleet.com.jetbrains.csharp.parser

open class CSharpTokenNodeType @JvmOverloads constructor(debugName: String, text: String = debugName) : CSharpElementType(debugName, text)
