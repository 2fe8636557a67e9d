/*
 * Element type for using statements. It is a CsKopsNode, separate from using directives and scoped
 * usings.
 */
package fleet.com.jetbrains.csharp.parser

class CsUsingKopsNode : CsKopsNode(debugName = "cs:using-kops-statement")
