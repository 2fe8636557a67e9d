/*
 * A CsRoleNode named "cs:id-role"; CsNode exposes its one instance as DECLARATION_ID_ROLE.
 */
package fleet.com.jetbrains.csharp.parser

class CsIdRoleNode : CsRoleNode("cs:id-role")
