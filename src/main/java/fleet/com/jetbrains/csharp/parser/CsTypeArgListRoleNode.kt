/*
 * Role element type for type argument lists. Its debug name reads "cs:type-list-role".
 */
package fleet.com.jetbrains.csharp.parser

class CsTypeArgListRoleNode : CsRoleNode(debugName = "cs:type-list-role")
