/*
 * Delegates are typed as type declarations here, with debug name cs:delegate-declaration.
 */
package fleet.com.jetbrains.csharp.parser

class CsDelegateDeclarationNode : CsTypeDeclarationNode("cs:delegate-declaration")
