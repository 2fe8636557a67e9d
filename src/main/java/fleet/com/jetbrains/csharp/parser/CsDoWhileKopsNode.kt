/*
 * Element type cs:do-while-kops-statement, one of the CsKopsNode family.
 */
package fleet.com.jetbrains.csharp.parser

class CsDoWhileKopsNode : CsKopsNode("cs:do-while-kops-statement")
