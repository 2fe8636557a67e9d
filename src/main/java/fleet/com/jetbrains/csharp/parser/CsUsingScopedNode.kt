/*
 * Element type for scoped using statements. It is a CsStatementNode rather than a CsKopsNode.
 */
package fleet.com.jetbrains.csharp.parser

class CsUsingScopedNode : CsStatementNode("cs:using-scoped-statement")
