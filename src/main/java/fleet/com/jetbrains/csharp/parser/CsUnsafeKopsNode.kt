/*
 * Element type for unsafe statements. It derives from CsKopsNode and has a fixed debug name.
 */
package fleet.com.jetbrains.csharp.parser

class CsUnsafeKopsNode : CsKopsNode("cs:unsafe-kops-statement")
