/*
 * An open expression node; if debugName is null or omitted, as for CsNode.PARENT_LIST, it falls
 * back to "cs:parent-list".
 */
package fleet.com.jetbrains.csharp.parser

open class CsParentListNode(
    debugName: String? = null
) : CsExpressionNode(debugName ?: "cs:parent-list")
