/*
 * Type-declaration element type for classes, with debug name cs:class-declaration.
 */
package fleet.com.jetbrains.csharp.parser

class CsClassDeclarationNode : CsTypeDeclarationNode("cs:class-declaration")
