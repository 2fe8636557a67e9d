/*
 * Statement element type with debug name cs:extern-alias-directive-statement.
 */
package fleet.com.jetbrains.csharp.parser

class CsExternAliasDirectiveStatementNode : CsStatementNode("cs:extern-alias-directive-statement")
