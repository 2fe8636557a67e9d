// Stand-in for the editor host's unpublished platform API: only what this plug-in calls.
package fleet.com.intellij.lang

import fleet.com.intellij.psi.tree.IElementType

interface PsiParser {
  fun parse(root: IElementType, builder: PsiBuilder): ASTNode
}

interface LightPsiParser {
  fun parseLight(root: IElementType, builder: PsiBuilder)
}
