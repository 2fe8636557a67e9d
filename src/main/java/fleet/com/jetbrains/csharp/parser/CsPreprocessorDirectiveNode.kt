/*
 * An abstract base that extends CSharpElementType directly rather than CsStatementNode and
 * forwards debugName unchanged.
 */
package fleet.com.jetbrains.csharp.parser

abstract class CsPreprocessorDirectiveNode(debugName: String) : CSharpElementType(debugName)
