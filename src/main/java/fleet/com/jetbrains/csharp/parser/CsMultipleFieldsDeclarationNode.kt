/*
 * A CsMemberDeclarationNode named "cs:multiple-fields-declaration", separate from the type behind
 * FIELD_DECLARATION.
 */
package fleet.com.jetbrains.csharp.parser

class CsMultipleFieldsDeclarationNode : CsMemberDeclarationNode("cs:multiple-fields-declaration")
