/*
 * A CsRoleNode named "cs:namespace-alias-role"; the global alias role is a separate type.
 */
package fleet.com.jetbrains.csharp.parser

class CsNamespaceAliasRoleNode : CsRoleNode("cs:namespace-alias-role")
