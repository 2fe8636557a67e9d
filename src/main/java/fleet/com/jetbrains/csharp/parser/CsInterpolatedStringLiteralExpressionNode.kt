/*
 * Named "cs:interpolated-string-literal-expression"; because it subclasses
 * CsStringLiteralExpressionNode, `is CsStringLiteralExpressionNode` checks also match it.
 */
package fleet.com.jetbrains.csharp.parser

class CsInterpolatedStringLiteralExpressionNode : CsStringLiteralExpressionNode("cs:interpolated-string-literal-expression")
