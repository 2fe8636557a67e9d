/*
 * A CsMemberDeclarationNode named "cs:indexer-declaration", shared as CsNode.INDEXER_DECLARATION.
 */
package fleet.com.jetbrains.csharp.parser

class CsIndexerDeclarationNode : CsMemberDeclarationNode("cs:indexer-declaration")
