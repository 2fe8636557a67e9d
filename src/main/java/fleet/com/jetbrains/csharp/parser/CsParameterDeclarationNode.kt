/*
 * A CsDeclarationNode named "cs:parameter-declaration", shared as CsNode.PARAMETER_DECLARATION.
 */
package fleet.com.jetbrains.csharp.parser

class CsParameterDeclarationNode : CsDeclarationNode("cs:parameter-declaration")
