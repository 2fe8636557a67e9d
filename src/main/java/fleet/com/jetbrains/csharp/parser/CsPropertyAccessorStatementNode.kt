/*
 * Element type for property accessor statements. It is a CsStatementNode that carries only its
 * fixed debug name.
 */
package fleet.com.jetbrains.csharp.parser

class CsPropertyAccessorStatementNode : CsStatementNode("cs:property-accessor-statement")
