/*
 * Element type for switch statement arms. Its debug name calls them case arms.
 */
package fleet.com.jetbrains.csharp.parser

class CsSwitchStatementArmNode : CsStatementNode(debugName = "cs:case-arm-statement")
