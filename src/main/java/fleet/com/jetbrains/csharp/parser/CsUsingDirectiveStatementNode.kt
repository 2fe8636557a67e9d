/*
 * Element type for using directives. It is classed as a statement node.
 */
package fleet.com.jetbrains.csharp.parser

class CsUsingDirectiveStatementNode : CsStatementNode(debugName = "cs:using-directive-statement")
