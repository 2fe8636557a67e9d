/*
 * Role element type for region names. It is private, so only code in this file can refer to it.
 */
package fleet.com.jetbrains.csharp.parser

private class CsRegionNameNode : CsRoleNode("cs:region-name-role")
