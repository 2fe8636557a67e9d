/*
 * A statement node named "cs:label-statement"; CsNode exposes it as GOTO_LABEL_STATEMENT.
 */
package fleet.com.jetbrains.csharp.parser

class CsGotoLabelStatementNode : CsStatementNode("cs:label-statement")
