/*
 * Element type cs:foreach-kops-statement, one of the CsKopsNode family.
 */
package fleet.com.jetbrains.csharp.parser

class CsForeachKopsNode : CsKopsNode("cs:foreach-kops-statement")
