/*
 * Bracket-list element type, classed as an expression through CsExpressionNode.
 */
package fleet.com.jetbrains.csharp.parser

class CsBracketListNode : CsExpressionNode("cs:bracket-list")
