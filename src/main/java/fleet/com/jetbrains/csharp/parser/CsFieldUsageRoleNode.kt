/*
 * Role element type cs:field-usage-role, built on CsRoleNode.
 */
package fleet.com.jetbrains.csharp.parser

class CsFieldUsageRoleNode : CsRoleNode("cs:field-usage-role")
