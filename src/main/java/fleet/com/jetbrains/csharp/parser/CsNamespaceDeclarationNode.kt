/*
 * The abstract common parent of the block and file-scope namespace declaration nodes, which
 * forwards debugName unchanged.
 */
package fleet.com.jetbrains.csharp.parser

abstract class CsNamespaceDeclarationNode(debugName: String) : CsDeclarationNode(debugName)
