/*
 * An abstract CsDeclarationNode layer that forwards each subclass's debugName unchanged to its
 * parent.
 */
package fleet.com.jetbrains.csharp.parser

abstract class CsMemberDeclarationNode(debugName: String) : CsDeclarationNode(debugName)
