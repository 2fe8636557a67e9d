/*
 * Element type for switch statements. It derives from CsKopsNode rather than CsStatementNode.
 */
package fleet.com.jetbrains.csharp.parser

class CsSwitchStatementNode : CsKopsNode(debugName = "cs:switch-kops-statement")
