/*
 * Element type cs:for-kops-statement, one of the CsKopsNode family.
 */
package fleet.com.jetbrains.csharp.parser

class CsForKopsNode : CsKopsNode("cs:for-kops-statement")
