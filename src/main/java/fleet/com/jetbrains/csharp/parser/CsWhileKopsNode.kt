/*
 * Element type for while statements. It derives from CsKopsNode and has a fixed debug name.
 */
package fleet.com.jetbrains.csharp.parser

class CsWhileKopsNode : CsKopsNode(debugName = "cs:while-kops-statement")
