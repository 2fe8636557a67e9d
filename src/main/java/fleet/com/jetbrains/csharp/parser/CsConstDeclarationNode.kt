/*
 * Member-declaration element type for const declarations, with debug name cs:const-declaration.
 */
package fleet.com.jetbrains.csharp.parser

class CsConstDeclarationNode : CsMemberDeclarationNode("cs:const-declaration")
