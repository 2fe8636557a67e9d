/*
 * A namespace declaration named "cs:namespace-file-scope-declaration", the sibling of the block
 * variant.
 */
package fleet.com.jetbrains.csharp.parser

class CsNamespaceFileScopeDeclarationNode : CsNamespaceDeclarationNode("cs:namespace-file-scope-declaration")
