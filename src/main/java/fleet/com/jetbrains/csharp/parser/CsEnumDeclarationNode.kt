/*
 * Type-declaration element type for enums, with debug name cs:enum-declaration.
 */
package fleet.com.jetbrains.csharp.parser

class CsEnumDeclarationNode : CsTypeDeclarationNode("cs:enum-declaration")
