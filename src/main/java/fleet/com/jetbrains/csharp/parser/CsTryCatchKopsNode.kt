/*
 * Element type for try-catch-finally statements. It derives from CsKopsNode and has a fixed debug
 * name.
 */
package fleet.com.jetbrains.csharp.parser

class CsTryCatchKopsNode : CsKopsNode(debugName = "cs:try-catch-finally-kops-statement")
