/*
 * Element type for string expressions. Its own debug name keeps it separate from
 * CsStringLiteralExpressionNode.
 */
package fleet.com.jetbrains.csharp.parser

class CsStringExpressionNode : CsExpressionNode(debugName = "cs:string-expression")
