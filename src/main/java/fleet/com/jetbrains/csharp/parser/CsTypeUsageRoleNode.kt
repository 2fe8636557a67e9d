package fleet.com.jetbrains.csharp.parser

/**
 * Marker node that indicates a type usage nested as the child of a node that is not a type.
 */
class CsTypeUsageRoleNode : CsRoleNode("cs:type-usage-role")
