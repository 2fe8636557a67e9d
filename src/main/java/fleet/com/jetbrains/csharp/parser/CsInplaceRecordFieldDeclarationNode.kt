/*
 * A declaration node named "cs:inplace-record-field-declaration" that extends CsDeclarationNode
 * directly rather than CsMemberDeclarationNode.
 */
package fleet.com.jetbrains.csharp.parser

class CsInplaceRecordFieldDeclarationNode : CsDeclarationNode("cs:inplace-record-field-declaration")
