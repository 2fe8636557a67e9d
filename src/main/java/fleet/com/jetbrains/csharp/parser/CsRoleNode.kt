/*
 * Abstract base for role element types. Each subclass supplies a debug name, which is passed
 * unchanged to CSharpElementType.
 */
package fleet.com.jetbrains.csharp.parser

abstract class CsRoleNode(debugName: String) : CSharpElementType(debugName)
