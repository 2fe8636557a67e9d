/*
 * A statement node named "cs:line-statement", shared as CsNode.LINE_STATEMENT.
 */
package fleet.com.jetbrains.csharp.parser

class CsLineStatementNode : CsStatementNode("cs:line-statement")
