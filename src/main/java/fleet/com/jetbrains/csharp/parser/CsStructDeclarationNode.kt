/*
 * Element type for struct declarations. It is grouped under CsTypeDeclarationNode with a fixed
 * debug name.
 */
package fleet.com.jetbrains.csharp.parser

class CsStructDeclarationNode : CsTypeDeclarationNode(debugName = "cs:struct-declaration")
