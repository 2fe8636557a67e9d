/*
 * Element type cs:fixed-kops-statement, one of the CsKopsNode family.
 */
package fleet.com.jetbrains.csharp.parser

class CsFixedKopsNode : CsKopsNode("cs:fixed-kops-statement")
