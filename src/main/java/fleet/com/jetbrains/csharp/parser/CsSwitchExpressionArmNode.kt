/*
 * Element type for switch expression arms. It is classed as a statement node, not an expression
 * node.
 */
package fleet.com.jetbrains.csharp.parser

class CsSwitchExpressionArmNode : CsStatementNode(debugName = "cs:switch-expression-arm-statement")
