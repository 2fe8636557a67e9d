/*
 * Role element type cs:contextual-keyword-role, built on CsRoleNode.
 */
package fleet.com.jetbrains.csharp.parser

class CsContextualKeywordRoleNode : CsRoleNode("cs:contextual-keyword-role")
