/*
 * Element declarators are typed as statements here, with debug name cs:element-declarator.
 */
package fleet.com.jetbrains.csharp.parser

class CsElementDeclaratorNode : CsStatementNode("cs:element-declarator")
