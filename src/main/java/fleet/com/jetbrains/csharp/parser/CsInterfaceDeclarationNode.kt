/*
 * A CsTypeDeclarationNode named "cs:interface-declaration", shared as
 * CsNode.INTERFACE_DECLARATION.
 */
package fleet.com.jetbrains.csharp.parser

class CsInterfaceDeclarationNode : CsTypeDeclarationNode("cs:interface-declaration")
