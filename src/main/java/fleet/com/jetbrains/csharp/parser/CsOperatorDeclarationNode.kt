/*
 * A CsMemberDeclarationNode named "cs:operator-declaration", shared as
 * CsNode.OPERATOR_DECLARATION.
 */
package fleet.com.jetbrains.csharp.parser

class CsOperatorDeclarationNode : CsMemberDeclarationNode("cs:operator-declaration")
