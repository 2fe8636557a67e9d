/*
 * Member-declaration element type for enum members, with debug name cs:enum-member-declaration.
 */
package fleet.com.jetbrains.csharp.parser

class CsEnumMemberDeclarationNode : CsMemberDeclarationNode("cs:enum-member-declaration")
