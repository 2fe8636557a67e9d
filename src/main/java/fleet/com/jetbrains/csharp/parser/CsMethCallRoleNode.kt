/*
 * A CsRoleNode named "cs:fun-call-role", held in CsNode as METH_CALL_ROLE.
 */
package fleet.com.jetbrains.csharp.parser

class CsMethCallRoleNode : CsRoleNode("cs:fun-call-role")
