/*
 * A CsKopsNode named "cs:if-else-kops-statement", shared through CsNode.IF_ELSE_ELEMENT.
 */
package fleet.com.jetbrains.csharp.parser

class CsIfElseKopsNode : CsKopsNode("cs:if-else-kops-statement")
