/*
 * Abstract base for statement element types. Each subclass's debug name is forwarded unchanged to
 * CSharpElementType.
 */
package fleet.com.jetbrains.csharp.parser

abstract class CsStatementNode(debugName: String) : CSharpElementType(debugName)
