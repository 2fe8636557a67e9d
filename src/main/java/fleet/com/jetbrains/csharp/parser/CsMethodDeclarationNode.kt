/*
 * A CsMemberDeclarationNode named "cs:method-declaration", shared as CsNode.METHOD_DECLARATION.
 */
package fleet.com.jetbrains.csharp.parser

class CsMethodDeclarationNode : CsMemberDeclarationNode("cs:method-declaration")
