/*
 * A CsMemberDeclarationNode named "cs:multiple-const-declaration", separate from the type behind
 * CONST_DECLARATION.
 */
package fleet.com.jetbrains.csharp.parser

class CsMultipleConstDeclarationNode : CsMemberDeclarationNode("cs:multiple-const-declaration")
