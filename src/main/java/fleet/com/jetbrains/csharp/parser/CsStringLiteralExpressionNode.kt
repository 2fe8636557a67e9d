/*
 * Open element type for string literal expressions. Subclasses may pass their own debug name;
 * passing null or nothing falls back to "cs:string-literal-expression".
 */
package fleet.com.jetbrains.csharp.parser

open class CsStringLiteralExpressionNode(debugName: String? = null) : CsExpressionNode(debugName ?: "cs:string-literal-expression")
