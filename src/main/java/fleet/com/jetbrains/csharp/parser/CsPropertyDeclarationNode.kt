/*
 * Element type for property declarations. It is grouped with member declarations and has a fixed
 * debug name.
 */
package fleet.com.jetbrains.csharp.parser

class CsPropertyDeclarationNode  : CsMemberDeclarationNode("cs:property-declaration")
