/*
 * Element type cs:checked-kops-statement, one of the CsKopsNode family.
 */
package fleet.com.jetbrains.csharp.parser

class CsCheckedKopsNode : CsKopsNode("cs:checked-kops-statement")
