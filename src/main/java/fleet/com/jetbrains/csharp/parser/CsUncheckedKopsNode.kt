/*
 * Element type for unchecked statements. It derives from CsKopsNode and has a fixed debug name.
 */
package fleet.com.jetbrains.csharp.parser

class CsUncheckedKopsNode : CsKopsNode("cs:unchecked-kops-statement")
