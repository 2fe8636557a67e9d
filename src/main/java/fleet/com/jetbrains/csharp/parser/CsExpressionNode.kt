/*
 * Abstract base for expression element types, whose text always equals the debug name.
 */
package fleet.com.jetbrains.csharp.parser

abstract class CsExpressionNode(debugName: String) : CSharpElementType(debugName)
