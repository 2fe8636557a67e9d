/*
 * Role element type for tuple fields. It is a CsRoleNode with a fixed debug name.
 */
package fleet.com.jetbrains.csharp.parser

class CsTupleFieldRoleNode : CsRoleNode(debugName = "cs:tuple-field-role")
