/*
 * An abstract CsStatementNode layer that forwards each subclass's debugName unchanged to its
 * parent.
 */
package fleet.com.jetbrains.csharp.parser

abstract class CsListNode(debugName: String) : CsStatementNode(debugName)
