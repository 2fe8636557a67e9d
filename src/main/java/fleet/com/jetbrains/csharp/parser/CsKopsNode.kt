/*
 * An abstract CsStatementNode layer; each subclass supplies its own debugName, which is forwarded
 * unchanged.
 */
package fleet.com.jetbrains.csharp.parser

abstract class CsKopsNode(debugName: String) : CsStatementNode(debugName)
