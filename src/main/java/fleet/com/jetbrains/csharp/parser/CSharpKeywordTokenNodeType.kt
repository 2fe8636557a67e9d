/*
 * Keyword token type that records its text and whether the keyword is contextual.
 */
package fleet.com.jetbrains.csharp.parser

class CSharpKeywordTokenNodeType(debugName: String, text: String, val isContextual: Boolean) : CSharpTokenNodeType(debugName, text)
