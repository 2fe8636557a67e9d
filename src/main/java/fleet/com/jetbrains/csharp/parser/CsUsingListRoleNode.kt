/*
 * Role element type for a list of usings. It is a CsRoleNode with a fixed debug name.
 */
package fleet.com.jetbrains.csharp.parser

class CsUsingListRoleNode : CsRoleNode(debugName = "cs:using-list-role")
