/*
 * A namespace declaration named "cs:namespace-block-declaration", the sibling of the file-scope
 * variant.
 */
package fleet.com.jetbrains.csharp.parser

class CsNamespaceBlockDeclarationNode : CsNamespaceDeclarationNode("cs:namespace-block-declaration")
