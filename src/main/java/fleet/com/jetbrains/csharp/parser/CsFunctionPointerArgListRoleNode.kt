/*
 * A concrete CsRoleNode, built with the fixed name "cs:function-pointer-arg-list-role".
 */
package fleet.com.jetbrains.csharp.parser

class CsFunctionPointerArgListRoleNode : CsRoleNode("cs:function-pointer-arg-list-role")
