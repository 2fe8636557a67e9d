/*
 * Element type cs:delegate-kops-statement, one of the CsKopsNode family.
 */
package fleet.com.jetbrains.csharp.parser

class CsDelegateKopsNode : CsKopsNode("cs:delegate-kops-statement")
