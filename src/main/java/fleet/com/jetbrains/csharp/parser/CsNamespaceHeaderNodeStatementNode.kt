/*
 * A statement node named "cs:namespace-header-node-statement", kept apart from the namespace
 * declaration types.
 */
package fleet.com.jetbrains.csharp.parser

class CsNamespaceHeaderNodeStatementNode : CsStatementNode("cs:namespace-header-node-statement")
