/*
 * A concrete CsKopsNode whose debug name is "cs:kops-statement"; CsNode shares it as
 * GENERAL_KOPS_ELEMENT.
 */
package fleet.com.jetbrains.csharp.parser

class CsGeneralKopsNode : CsKopsNode("cs:kops-statement")
