/*
 * Member-declaration element type for destructors, with debug name cs:destructor-declaration.
 */
package fleet.com.jetbrains.csharp.parser

class CsDestructorDeclarationNode : CsMemberDeclarationNode("cs:destructor-declaration")
