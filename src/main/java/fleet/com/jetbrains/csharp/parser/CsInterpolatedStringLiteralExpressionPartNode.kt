/*
 * A plain CsExpressionNode named "cs:interpolated-string-literal-expression-part"; it is not a
 * string-literal subtype.
 */
package fleet.com.jetbrains.csharp.parser

class CsInterpolatedStringLiteralExpressionPartNode : CsExpressionNode("cs:interpolated-string-literal-expression-part")
