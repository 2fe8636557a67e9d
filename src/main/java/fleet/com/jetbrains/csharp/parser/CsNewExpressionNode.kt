/*
 * An expression node named "cs:new-expression", shared as CsNode.NEW_EXPRESSION.
 */
package fleet.com.jetbrains.csharp.parser

class CsNewExpressionNode : CsExpressionNode("cs:new-expression")
