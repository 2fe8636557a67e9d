/*
 * A concrete CsRoleNode, built with the fixed name "cs:global-alias-role" and adding nothing else.
 */
package fleet.com.jetbrains.csharp.parser

class CsGlobalNamespaceAliasRoleNode : CsRoleNode("cs:global-alias-role")
