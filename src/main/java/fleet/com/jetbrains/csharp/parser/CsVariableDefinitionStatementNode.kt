/*
 * Element type for variable definition statements. Its debug name shortens this to "var-def".
 */
package fleet.com.jetbrains.csharp.parser

class CsVariableDefinitionStatementNode : CsStatementNode(debugName = "cs:var-def-statement")
