/*
 * Type-declaration element type for records, with debug name cs:record-declaration.
 */
package fleet.com.jetbrains.csharp.parser

class CsClassRecordDeclarationNode : CsTypeDeclarationNode("cs:record-declaration")
