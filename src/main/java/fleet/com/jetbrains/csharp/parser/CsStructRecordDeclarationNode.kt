/*
 * Element type for struct record declarations. It is a CsTypeDeclarationNode, and its debug name
 * keeps it apart from plain structs.
 */
package fleet.com.jetbrains.csharp.parser

class CsStructRecordDeclarationNode : CsTypeDeclarationNode(debugName = "cs:struct-record-declaration")
