/*
 * Element type for attribute declarations, classed under CsDeclarationNode.
 */
package fleet.com.jetbrains.csharp.parser

class CsAttributeDeclarationNode : CsDeclarationNode("cs:attribute-declaration")
