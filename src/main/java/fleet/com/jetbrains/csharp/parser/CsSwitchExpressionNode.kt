/*
 * Element type for switch expressions. It is an expression node with a fixed debug name.
 */
package fleet.com.jetbrains.csharp.parser

class CsSwitchExpressionNode : CsExpressionNode(debugName = "cs:switch-expression")
