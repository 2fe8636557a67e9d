/*
 * Member-declaration element type for events, with debug name cs:event-declaration.
 */
package fleet.com.jetbrains.csharp.parser

class CsEventDeclarationNode : CsMemberDeclarationNode("cs:event-declaration")
