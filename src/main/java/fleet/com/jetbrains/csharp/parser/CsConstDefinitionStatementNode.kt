/*
 * Statement element type for const definitions, with debug name cs:const-def-statement.
 */
package fleet.com.jetbrains.csharp.parser

class CsConstDefinitionStatementNode : CsStatementNode("cs:const-def-statement")
