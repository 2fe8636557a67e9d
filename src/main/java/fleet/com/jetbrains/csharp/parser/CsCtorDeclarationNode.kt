/*
 * Member-declaration element type with debug name cs:ctor-declaration.
 */
package fleet.com.jetbrains.csharp.parser

class CsCtorDeclarationNode : CsMemberDeclarationNode("cs:ctor-declaration")
