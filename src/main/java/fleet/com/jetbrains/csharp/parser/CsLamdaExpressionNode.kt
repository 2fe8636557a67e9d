/*
 * An expression node named "cs:lambda-expression"; CsNode holds its instance as LAMBDA_EXPRESSION.
 */
package fleet.com.jetbrains.csharp.parser

class CsLamdaExpressionNode : CsExpressionNode("cs:lambda-expression")
