/*
 * A CsRoleNode named "cs:named-arg-id-role", shared as CsNode.NAMED_ARG_ID_ROLE.
 */
package fleet.com.jetbrains.csharp.parser

class CsNamedArgIdRoleNode : CsRoleNode("cs:named-arg-id-role")
