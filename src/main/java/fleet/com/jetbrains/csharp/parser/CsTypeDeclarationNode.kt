/*
 * Abstract base for type declaration element types. It forwards each subclass's debug name to
 * CsDeclarationNode.
 */
package fleet.com.jetbrains.csharp.parser

abstract class CsTypeDeclarationNode(debugName: String) : CsDeclarationNode(debugName)
