// Stand-in for the editor host's unpublished platform API: only what this plug-in calls.
package fleet.com.intellij.lang

import fleet.com.intellij.psi.tree.IElementType

/** A node of the built tree: a token when [isLeaf], else a node that a marker closed. */
class ASTNode(val elementType: IElementType, val text: String, val isLeaf: Boolean, val children: List<ASTNode>)
