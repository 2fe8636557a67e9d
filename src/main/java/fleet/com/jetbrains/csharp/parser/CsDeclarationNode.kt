/*
 * Abstract base that makes every declaration element type a statement element type as well.
 */
package fleet.com.jetbrains.csharp.parser

abstract class CsDeclarationNode(debugName: String) : CsStatementNode(debugName)
