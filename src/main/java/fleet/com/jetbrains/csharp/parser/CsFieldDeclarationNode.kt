/*
 * Member-declaration element type for fields, with debug name cs:field-declaration.
 */
package fleet.com.jetbrains.csharp.parser

class CsFieldDeclarationNode : CsMemberDeclarationNode("cs:field-declaration")
